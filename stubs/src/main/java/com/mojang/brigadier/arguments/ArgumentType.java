// Stand-in for the host class com.mojang.brigadier.arguments.ArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Turns one word of a command line into a value. */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
