// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): its messages go to the chat or the action bar.
package net.minecraft;

public class class_746 {
    private final class_310 client;

    public class_746(class_310 client) {
        this.client = client;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) {
            client.field_1705.method_1758(message, false);
        } else {
            client.field_1705.method_1743().method_1812(message);
        }
    }
}
