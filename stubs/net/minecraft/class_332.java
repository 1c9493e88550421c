// Stand-in for Minecraft's DrawContext (intermediary class_332): draws nothing, but keeps what one frame drew
// (filled rectangles, text with position and colour, textures, each with the scale in force) so it can be printed.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final class_4587 matrices = new class_4587();
    public final List<String> drawn = new ArrayList<>();

    public class_4587 method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        draw("fill %d,%d to %d,%d #%08X", x1, y1, x2, y2, color);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        draw("text \"%s\" at %d,%d #%08X", text, x, y, color);
        return x + textRenderer.method_1727(text);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_25303(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        draw("texture %s at %d,%d size %dx%d", texture, x, y, width, height);
    }

    private void draw(String format, Object... args) {
        float scale = matrices.scale();
        drawn.add((scale != 1.0f ? "[x" + scale + "] " : "") + String.format(format, args));
    }
}
