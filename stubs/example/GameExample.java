// The example that plays the game's part, as Minecraft with Fabric Loader, Fabric API and Mod Menu would for this
// mod: it starts the Spotify stand-in, creates fabric.mod.json's entrypoints, fires the mod's events and runs one
// game tick for each line read from standard input (see README.md for the lines it takes).
package example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_408;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.class_9779;
import spotify.SpotifyStandIn;

public final class GameExample {
    public static final String CLIENT_ID = "example-client-id";

    public final SpotifyStandIn spotify;
    public final class_310 client = new class_310();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final FabricClientCommandSource commandSource = message -> client.field_1705.method_1743().method_1812(message);
    private final ModMenuApi modMenu;

    public static void main(String[] args) throws Exception {
        GameExample game = new GameExample();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            game.line(line.trim());
        }
        game.stop();
        System.exit(0);
    }

    public GameExample() throws Exception {
        spotify = new SpotifyStandIn(0, CLIENT_ID);
        System.setProperty("miretia.spotify.accounts", spotify.url(""));
        System.setProperty("miretia.spotify.api", spotify.url(""));
        System.out.println("[Example] Spotify stand-in at " + spotify.url("") + ", app Client ID: " + CLIENT_ID);

        JsonObject entrypoints;
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        // Only the first class named under each entrypoint key is created, with its no-argument
        // constructor, where Fabric Loader creates every listed entry.
        ClientModInitializer mod = (ClientModInitializer) create(entrypoints, "client");
        modMenu = (ModMenuApi) create(entrypoints, "modmenu");
        mod.onInitializeClient();
        // The registry access handed to command callbacks is an empty anonymous object here,
        // unlike the game's, which carries real registries.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() { });
        client.field_1724 = new class_746(client); // The player is in a world
    }

    private static Object create(JsonObject entrypoints, String name) throws Exception {
        return Class.forName(entrypoints.getAsJsonArray(name).get(0).getAsString()).getDeclaredConstructor().newInstance();
    }

    /**
     * Takes one line of input, then runs one game tick.
     */
    public void line(String line) throws InterruptedException {
        String[] words = line.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "key" -> class_304.field_1657.get("key.miretia." + argument).field_1661++;
                case "frame" -> {
                    List<String> drawn = frame();
                    (drawn.isEmpty() ? List.of("(nothing drawn)") : drawn)
                            .forEach(op -> System.out.println("[Frame] " + op.replaceAll("§.", "")));
                }
                case "menu" -> client.method_1507(modMenu.getModConfigScreenFactory().create(client.field_1755));
                case "click" -> {
                    if (widget(argument) instanceof class_4185 button && button.field_22763) {
                        button.method_25306();
                    }
                }
                case "type" -> client.field_1755.method_25396().stream().filter(class_342.class::isInstance)
                        .map(class_342.class::cast).findFirst().orElseThrow().method_1852(argument);
                case "slide" -> ((class_357) widget(argument.split(" ")[0])).method_25347(Double.parseDouble(argument.split(" ")[1]));
                case "esc" -> client.field_1755.method_25419();
                case "chat" -> client.method_1507(new class_408(""));
                case "wait" -> {
                    // Ticks come about every 50 ms plus the tick's own time, close to the game's
                    // 20 ticks a second but with no catching up.
                    for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(argument) * 1000);
                         System.currentTimeMillis() < end; Thread.sleep(50)) {
                        tick();
                    }
                }
                default -> {
                    if (line.startsWith("/")) {
                        dispatcher.execute(line.substring(1), commandSource);
                    } else if (!line.isEmpty()) {
                        System.out.println("[Example] Unknown line: " + line);
                    }
                }
            }
        } catch (RuntimeException e) {
            System.out.println("[Example] Could not run '" + line + "': " + e.getMessage());
        }
        if (words[0].matches("menu|click|type|slide") && client.field_1755 != null) {
            List<class_339> widgets = client.field_1755.method_25396();
            for (int i = 0; i < widgets.size(); i++) {
                class_339 widget = widgets.get(i);
                String kind = widget instanceof class_342 ? "text field" : widget instanceof class_357 ? "slider" : "button";
                String label = widget instanceof class_342 field ? field.method_1882() : widget.method_25369().getString();
                System.out.println("[Menu] " + i + ": " + kind + " \"" + label.replaceAll("§.", "") + "\""
                        + (widget.field_22763 ? "" : " (inactive)"));
            }
        }
        tick();
    }

    /**
     * Renders one frame as the game does: the HUD, then the open screen and its after-render listeners.
     */
    public List<String> frame() {
        class_332 context = new class_332();
        HudRenderCallback.EVENT.invoker().onHudRender(context, new class_9779() { });
        class_437 screen = client.field_1755;
        if (screen != null) {
            // The screen renders with the mouse at 0,0 and a tick delta of 0, where the game
            // passes the real cursor and delta.
            screen.method_25394(context, 0, 0, 0.0f);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, 0, 0, 0.0f);
        }
        return context.drawn;
    }

    public void tick() {
        client.method_5383();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
    }

    private class_339 widget(String number) {
        return client.field_1755.method_25396().get(Integer.parseInt(number));
    }
}
