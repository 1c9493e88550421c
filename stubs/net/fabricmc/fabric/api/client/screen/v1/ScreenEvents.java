// Stand-in for Fabric API's ScreenEvents: AFTER_INIT, fired when a screen opens, and each screen's own
// after-render event, fired once the screen has rendered.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, scaledWidth, scaledHeight) ->
            listeners.forEach(listener -> listener.afterInit(client, screen, scaledWidth, scaledHeight)));

    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = Collections.synchronizedMap(new WeakHashMap<>());

    public static Event<AfterRender> afterRender(class_437 screen) {
        // A screen keeps its after-render listeners here when it is initialized again, unlike
        // Fabric, which gives it fresh events on each init.
        return AFTER_RENDER.computeIfAbsent(screen, s -> new Event<>(listeners -> (renderedScreen, drawContext, mouseX, mouseY, tickDelta) ->
                listeners.forEach(listener -> listener.afterRender(renderedScreen, drawContext, mouseX, mouseY, tickDelta))));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
