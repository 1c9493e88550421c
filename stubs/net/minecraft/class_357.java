// Stand-in for Minecraft's SliderWidget (intermediary class_357): a value from 0 to 1; moving it applies the value
// and updates the label, as dragging it does in the game.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753; // value

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    // setValue
    public void method_25347(double value) {
        double oldValue = field_22753;
        field_22753 = Math.clamp(value, 0.0, 1.0);
        if (oldValue != field_22753) {
            method_25344();
        }
        method_25346();
    }
}
