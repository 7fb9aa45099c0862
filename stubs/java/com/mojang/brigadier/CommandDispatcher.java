// Stand-in for Brigadier's CommandDispatcher, not the real class: parses literal commands word by word,
// honours each node's requirement, and runs the command of the last node.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // A leading slash is stripped here, which Brigadier itself does not do. Only literal words
        // are matched, because this stub has no argument nodes.
        String line = input.startsWith("/") ? input.substring(1) : input;
        List<LiteralArgumentBuilder<S>> options = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : line.trim().split("\\s+")) {
            node = null;
            for (LiteralArgumentBuilder<S> option : options) {
                if (option.getLiteral().equals(word) && option.getRequirement().test(source)) {
                    node = option;
                    break;
                }
            }
            if (node == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            options = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source));
    }
}
