// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses and runs lines, lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Builds the command and merges it into the tree under an existing node of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Walks the tree one space-separated word at a time, skipping nodes the source may not use. */
    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        List<CommandNode<S>> nodes = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (true) {
            int stop = reader.getCursor();
            if (!nodes.isEmpty() && !(reader.canRead() && reader.peek() == ' ')) {
                break;
            }
            int start = nodes.isEmpty() ? stop : stop + 1;
            CommandNode<S> matched = null;
            // Literals are tried before arguments, so a literal is not taken as an argument's word.
            List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
            children.sort(Comparator.comparing(child -> !(child instanceof LiteralCommandNode)));
            for (CommandNode<S> child : children) {
                if (!child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                Map<String, Object> attempt = new HashMap<>(arguments);
                try {
                    child.parse(reader, attempt);
                } catch (CommandSyntaxException e) {
                    continue;
                }
                if (!reader.canRead() || reader.peek() == ' ') {
                    matched = child;
                    arguments = attempt;
                    break;
                }
            }
            if (matched == null) {
                reader.setCursor(stop);
                break;
            }
            nodes.add(matched);
            starts.add(start);
            node = matched;
        }
        return new ParseResults<>(source, reader, nodes, starts, arguments);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the last node's command; unparsed input or a node without a command is an error. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        CommandNode<S> last = parse.nodes.isEmpty() ? null : parse.nodes.get(parse.nodes.size() - 1);
        if (parse.reader.canRead() || last == null || last.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return last.getCommand().run(new CommandContext<>(parse.source, parse.arguments));
    }

    /** Suggestions for the input's last word from the usable children of the node before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.reader.getString();
        int count = parse.nodes.size();
        CommandNode<S> parent;
        int start;
        if (count > 0 && !parse.reader.canRead()) {
            // The whole line matched: the last word may still be the start of a longer one.
            parent = count > 1 ? parse.nodes.get(count - 2) : root;
            start = parse.starts.get(count - 1);
        } else {
            parent = count > 0 ? parse.nodes.get(count - 1) : root;
            start = count > 0 ? parse.reader.getCursor() + 1 : 0;
        }
        CommandContext<S> context = new CommandContext<>(parse.source, parse.arguments);
        SuggestionsBuilder all = new SuggestionsBuilder(input, start);
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.source)) {
                continue;
            }
            try {
                child.listSuggestions(context, new SuggestionsBuilder(input, start)).join()
                    .getList().forEach(suggestion -> all.suggest(suggestion.getText()));
            } catch (CommandSyntaxException ignored) {
                // A provider that fails adds nothing.
            }
        }
        return all.buildFuture();
    }
}
