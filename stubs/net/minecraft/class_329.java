// Stand-in for Minecraft's InGameHud (intermediary class_329): the chat, and the action-bar message, printed as it arrives.
package net.minecraft;

public class class_329 {
    private final class_338 field_2021 = new class_338(); // chatHud
    public volatile class_2561 field_2018; // overlayMessage

    public class_338 method_1743() {
        return field_2021;
    }

    public void method_1758(class_2561 message, boolean tinted) {
        this.field_2018 = message;
        System.out.println("[Action bar] " + message.getString().replaceAll("§.", ""));
    }
}
