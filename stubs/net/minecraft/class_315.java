// Stand-in for Minecraft's GameOptions (intermediary class_315): only whether F1 hides the HUD.
package net.minecraft;

public class class_315 {
    public boolean field_1842; // hudHidden
}
