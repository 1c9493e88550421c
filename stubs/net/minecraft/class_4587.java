// Stand-in for Minecraft's MatrixStack (intermediary class_4587): keeps only the scale, the one transform the HUD uses.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
    private final Deque<Float> scales = new ArrayDeque<>();

    public class_4587() {
        scales.push(1.0f);
    }

    public void method_22903() {
        scales.push(scales.peek());
    }

    public void method_22905(float x, float y, float z) {
        // Only x is kept and y and z are ignored, unlike the game's full matrix scale.
        scales.push(scales.pop() * x);
    }

    public void method_22909() {
        scales.pop();
    }

    float scale() {
        return scales.peek();
    }
}
