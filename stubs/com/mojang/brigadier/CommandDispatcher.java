// Stand-in for Brigadier's CommandDispatcher: keeps the registered literal trees and runs a command line through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) {
        Map<String, LiteralArgumentBuilder<S>> next = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = next.get(word);
            if (node == null) {
                // Only literal words match here and an unknown or incomplete line throws
                // IllegalArgumentException, where Brigadier parses arguments and throws
                // CommandSyntaxException.
                throw new IllegalArgumentException("Unknown or incomplete command: " + input);
            }
            next = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
