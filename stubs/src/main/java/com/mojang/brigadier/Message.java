// Stand-in for the host class com.mojang.brigadier.Message.
package com.mojang.brigadier;

/** A piece of text a command error carries. */
@FunctionalInterface
public interface Message {
    String getString();
}
