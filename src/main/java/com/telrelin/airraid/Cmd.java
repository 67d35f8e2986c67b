package com.telrelin.airraid;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs server commands built from format strings, with command output suppressed.
 */
public final class Cmd {
    private Cmd() {}

    private static final Logger LOG = LoggerFactory.getLogger("chaos_mod");

    /** A java format specifier: optional argument index, flags, width, .precision, conversion. */
    private static final Pattern SPEC = Pattern.compile(
            "%(?:(\\d+)\\$)?[-#+ 0,(]*\\d*(?:\\.\\d+)?([a-zA-Z%])");

    public static void run(ServerLevel level, String format, Object... args) {
        final String command;
        try {
            // With no arguments the format string is used as is, so a literal % needs no escaping.
            command = args.length == 0 ? format
                    : String.format(Locale.ROOT, format, fixNumbers(format, args));
        } catch (RuntimeException e) {
            // A broken command is logged and skipped instead of being thrown.
            LOG.error("Chaos Mod: could not build command '{}'", format, e);
            return;
        }
        CommandSourceStack source = level.getServer().createCommandSourceStack()
                .withLevel(level)
                .withSuppressedOutput();
        level.getServer().getCommands().performPrefixedCommand(source, command);
    }

    /**
     * Makes each numeric argument fit its specifier: integers handed to %f, %e or
     * %g become doubles, and doubles or floats handed to %d are rounded to longs.
     */
    private static Object[] fixNumbers(String format, Object[] args) {
        Matcher m = SPEC.matcher(format);
        int i = 0;
        // Stops when specifiers or arguments run out; extra arguments are passed on unchanged.
        while (m.find() && i < args.length) {
            char c = m.group(2).charAt(0);
            // %% and %n take no argument, so the argument index does not move.
            if (c == '%' || c == 'n') continue;
            // An explicit index (%2$d) names its argument and does not move the ordinary index.
            int k = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : i++;
            if ((c == 'f' || c == 'e' || c == 'g')
                    && (args[k] instanceof Integer || args[k] instanceof Long || args[k] instanceof Short)) {
                args[k] = ((Number) args[k]).doubleValue();
            } else if (c == 'd' && (args[k] instanceof Double || args[k] instanceof Float)) {
                // 2.6 given to %d becomes 3L, since %d rejects floating types.
                args[k] = Math.round(((Number) args[k]).doubleValue());
            }
        }
        return args;
    }
}
