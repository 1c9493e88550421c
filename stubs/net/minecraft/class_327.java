// Stand-in for Minecraft's TextRenderer (intermediary class_327): every character is 6 pixels wide.
package net.minecraft;

public class class_327 {
    public int method_1727(String text) {
        return text.length() * 6;
    }

    public String method_27523(String text, int width) {
        return text.substring(0, Math.clamp(width / 6, 0, text.length()));
    }
}
