// Stand-in for brigadier's CommandSyntaxException (written for this project).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT = 10;
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // Stack trace and suppression are turned off here, while brigadier turns both on by
        // default through ENABLE_COMMAND_STACK_TRACES.
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        if (input == null || cursor < 0) return text;
        int at = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, at - CONTEXT), at);
        return text + " at position " + cursor + ": " + (at > CONTEXT ? "..." : "") + before + "<--[HERE]";
    }

    public Message getRawMessage() { return message; }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }
}
