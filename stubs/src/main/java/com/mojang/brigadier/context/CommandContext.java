// Stand-in for the host class com.mojang.brigadier.context.CommandContext.
package com.mojang.brigadier.context;

import java.util.Map;

/** One parsed command line: who runs it, the line itself and the argument values by name. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    /** The parsed value of the named argument; fails if there is none of that type. */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!type.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is " + value.getClass().getSimpleName()
                    + ", not " + type.getSimpleName());
        return type.cast(value);
    }
}
