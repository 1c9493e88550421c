// Stand-in for Minecraft's KeyBinding (intermediary class_304): counts the presses the host feeds it.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_304 {
    public static final Map<String, class_304> field_1657 = new ConcurrentHashMap<>(); // KEYS_BY_ID
    public int field_1661; // timesPressed

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        field_1657.put(translationKey, this);
    }

    // wasPressed
    public boolean method_1436() {
        if (field_1661 == 0) {
            return false;
        }
        field_1661--;
        return true;
    }
}
