// Stand-in for brigadier's CommandDispatcher (written for this project).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    // Registering a literal whose name is taken merges it into the existing node.
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        // This returns the node held by the root after merging, unlike brigadier, whose register
        // returns the freshly built node even when the name was already taken.
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(root, new StringReader(input), arguments, source);
        return command.run(new CommandContext<>(source, input, arguments, command));
    }

    // Finds the command the rest of the input leads to from this node, trying siblings when a branch fails.
    private Command<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source)
            throws CommandSyntaxException {
        if (!reader.canRead()) throw reader.error("Unknown or incomplete command");
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.canUse(source)) continue;
            StringReader copy = new StringReader(reader);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(copy, childArguments);
                if (copy.canRead() && copy.peek() != ' ') {
                    throw copy.error("Expected whitespace to end one argument, but found trailing data");
                }
                Command<S> command;
                if (copy.canRead()) {
                    copy.skip();
                    command = parse(child, copy, childArguments, source);
                } else if (child.getCommand() != null) {
                    command = child.getCommand();
                } else {
                    throw copy.error("Unknown or incomplete command");
                }
                arguments.putAll(childArguments);
                return command;
            } catch (CommandSyntaxException e) {
                if (failure == null || e.getCursor() > failure.getCursor()) failure = e;
            }
        }
        if (failure != null) throw failure;
        throw reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
    }

    // A literal naming the next word wins over argument siblings.
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode<S>) return List.of(literal);
        List<CommandNode<S>> result = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S>)) result.add(child);
        }
        return result;
    }

    // Suggestions for the last (partial) word of the input.
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        CommandNode<S> node = root;
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        boolean advanced = true;
        while (advanced) {
            advanced = false;
            for (CommandNode<S> child : relevant(node, reader)) {
                if (!child.canUse(source)) continue;
                StringReader copy = new StringReader(reader);
                Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
                try {
                    child.parse(copy, childArguments);
                } catch (CommandSyntaxException e) {
                    continue;
                }
                if (copy.canRead() && copy.peek() == ' ') {
                    copy.skip();
                    node = child;
                    reader = copy;
                    arguments = childArguments;
                    advanced = true;
                    break;
                }
            }
        }
        CommandContext<S> context = new CommandContext<>(source, input, arguments, null);
        List<Suggestion> all = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                for (Suggestion suggestion : child.listSuggestions(context, new SuggestionsBuilder(input, reader.getCursor())).join().getList()) {
                    // Here the suggestions keep the order of the children, and the first
                    // suggestion for each text wins, unlike brigadier, which merges them through
                    // Suggestions.merge and sorts them by text, ignoring case.
                    if (all.stream().noneMatch(known -> known.getText().equals(suggestion.getText()))) all.add(suggestion);
                }
            } catch (CommandSyntaxException ignored) {
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(all));
    }
}
