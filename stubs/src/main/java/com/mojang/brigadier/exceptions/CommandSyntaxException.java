// Stand-in for the host class com.mojang.brigadier.exceptions.CommandSyntaxException.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command line that could not be parsed or a command that refused to run. */
public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message) {
        super(message.getString());
        this.message = message;
    }

    public Message getRawMessage() {
        return message;
    }
}
