// Stand-in for Minecraft's InputUtil (intermediary class_3675), for its key types.
package net.minecraft;

public class class_3675 {
    // Type
    public enum class_307 {
        field_1668 // KEYSYM
    }
}
