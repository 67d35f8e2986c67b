// Stand-in for the host class com.mojang.brigadier.CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the registered command trees and runs input lines through them. */
public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** True when the first word of the input names a registered root literal. */
    public boolean isRegistered(String input) {
        String line = input.strip();
        int space = line.indexOf(' ');
        String first = space < 0 ? line : line.substring(0, space);
        return roots.stream().anyMatch(root -> root.getLiteral().equals(first));
    }

    /**
     * Parses the line word by word: at each step a visible literal child with that exact name wins,
     * otherwise the first visible argument child that parses the word. Nodes whose {@code requires}
     * fails for the source are not visible. Runs the command of the node the last word reached.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.strip();
        Map<String, Object> arguments = new LinkedHashMap<>();
        List<? extends ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        // Splits on spaces, so unlike Brigadier, whose argument types can read quoted or greedy
        // strings across spaces, every argument here is one word.
        for (String word : line.isEmpty() ? new String[0] : line.split(" +")) {
            node = step(children, word, source, arguments, line);
            children = node.getArguments();
        }
        if (node == null || node.getCommand() == null) throw unknown(line);
        return node.getCommand().run(new CommandContext<>(source, line, arguments));
    }

    private ArgumentBuilder<S, ?> step(List<? extends ArgumentBuilder<S, ?>> children, String word, S source,
                                       Map<String, Object> arguments, String line) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : children)
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                    && child.getRequirement().test(source)) return child;
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder || !child.getRequirement().test(source)) continue;
            try {
                child.parse(word, arguments);
                return child;
            } catch (CommandSyntaxException e) {
                if (failure == null) failure = e;
            }
        }
        throw failure != null ? failure : unknown(line);
    }

    private static CommandSyntaxException unknown(String line) {
        return new CommandSyntaxException(() -> "Unknown or incomplete command: " + line);
    }
}
