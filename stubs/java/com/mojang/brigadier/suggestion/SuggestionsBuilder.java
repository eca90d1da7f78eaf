// Stand-in for Brigadier's SuggestionsBuilder: collects completions matching the partial last word.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<Suggestion> result = new ArrayList<>();

    /** The partial word is the input from start to its end. */
    public SuggestionsBuilder(String input, int start) {
        this.remaining = input.substring(start);
    }

    public String getRemaining() {
        return remaining;
    }

    /** Adds text once if it starts with the partial word (ignoring case) and is not exactly it. */
    public SuggestionsBuilder suggest(String text) {
        boolean matches = text.toLowerCase(Locale.ROOT).startsWith(remaining.toLowerCase(Locale.ROOT));
        if (matches && !text.equals(remaining) && result.stream().noneMatch(s -> s.getText().equals(text))) {
            result.add(new Suggestion(text));
        }
        return this;
    }

    public Suggestions build() {
        List<Suggestion> sorted = new ArrayList<>(result);
        sorted.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(sorted);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
