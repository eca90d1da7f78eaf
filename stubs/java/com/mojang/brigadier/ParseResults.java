// Stand-in for Brigadier's ParseResults: the nodes, argument values and stop position a parse found.
package com.mojang.brigadier;

import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    final S source;
    /** Cursor where parsing stopped: the end of the input, or the space before the first unmatched word. */
    final StringReader reader;
    final List<CommandNode<S>> nodes;
    /** Start offset in the input of the word each matched node consumed. */
    final List<Integer> starts;
    final Map<String, Object> arguments;

    ParseResults(S source, StringReader reader, List<CommandNode<S>> nodes, List<Integer> starts,
                 Map<String, Object> arguments) {
        this.source = source;
        this.reader = reader;
        this.nodes = nodes;
        this.starts = starts;
        this.arguments = arguments;
    }
}
