// Stand-in for Minecraft's Text (intermediary class_2561): a literal string, or a translation key that resolves
// from the mod's own assets/miretia/lang/en_us.json, as the game's language does, and shows the key when missing.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class class_2561 {
    private static JsonObject language;
    private final String string;

    private class_2561(String string) {
        this.string = string;
    }

    public static class_2561 method_43470(String string) {
        return new class_2561(string);
    }

    public static synchronized class_2561 method_43471(String key) {
        if (language == null) {
            try (Reader reader = new InputStreamReader(
                    class_2561.class.getResourceAsStream("/assets/miretia/lang/en_us.json"), StandardCharsets.UTF_8)) {
                language = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                language = new JsonObject();
            }
        }
        return new class_2561(language.has(key) ? language.get(key).getAsString() : key);
    }

    public String getString() {
        return string;
    }
}
