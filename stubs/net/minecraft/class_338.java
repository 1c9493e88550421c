// Stand-in for Minecraft's ChatHud (intermediary class_338): prints each message as it arrives and keeps it.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_338 {
    public final List<class_2561> field_2061 = new CopyOnWriteArrayList<>(); // messages

    public void method_1812(class_2561 message) {
        field_2061.add(message);
        System.out.println("[Chat] " + message.getString().replaceAll("§.", ""));
    }
}
