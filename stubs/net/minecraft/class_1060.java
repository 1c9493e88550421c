// Stand-in for Minecraft's TextureManager (intermediary class_1060): hands out an Identifier for a registered
// dynamic texture and forgets it on destroy. There is no GPU here.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    public final Map<class_2960, class_1043> field_5286 = new ConcurrentHashMap<>(); // textures
    private final Map<String, Integer> dynamicIdCounters = new ConcurrentHashMap<>();

    public class_2960 method_4617(String prefix, class_1043 texture) {
        int id = dynamicIdCounters.merge(prefix, 1, Integer::sum);
        class_2960 identifier = class_2960.method_60655("minecraft", "dynamic/" + prefix + "_" + id);
        field_5286.put(identifier, texture);
        return identifier;
    }

    public void method_4615(class_2960 id) {
        field_5286.remove(id);
    }
}
