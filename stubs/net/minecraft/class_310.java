// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the one client with its HUD, options, window,
// text renderer, texture manager and open screen. A task handed to execute() from another thread waits until the
// host's loop runs the tasks (method_5383), on the game's thread, as the game does each tick.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_310 {
    private static class_310 instance;

    public class_746 field_1724; // player, null until the player is in a world
    public final class_329 field_1705 = new class_329(); // inGameHud
    public final class_315 field_1690 = new class_315(); // options
    public final class_327 field_1772 = new class_327(); // textRenderer
    public class_437 field_1755; // currentScreen

    private final class_1041 window = new class_1041(427, 240);
    private final class_1060 textureManager = new class_1060();
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    // executeTasks: runs what other threads handed to execute()
    public void method_5383() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    // setScreen: opens a screen at the window's scaled size, then Fabric's AFTER_INIT listeners run
    public void method_1507(class_437 screen) {
        this.field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, window.method_4486(), window.method_4502());
        }
    }
}
