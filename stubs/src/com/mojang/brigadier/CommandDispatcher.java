// Stand-in for Brigadier's CommandDispatcher (stubs/, never packed into Backup.jar): holds the
// command tree and runs a command line through it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
  private final RootCommandNode<S> root = new RootCommandNode<>();

  public RootCommandNode<S> getRoot() {
    return root;
  }

  public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
    LiteralCommandNode<S> node = command.build();
    root.addChild(node);
    return node;
  }

  /** Literals match whole words; a node whose requirement refuses the source is not seen. */
  public int execute(String input, S source) throws CommandSyntaxException {
    StringBuilder rest = new StringBuilder(input);
    Map<String, Object> arguments = new HashMap<>();
    CommandNode<S> node = root;
    while (rest.length() > 0) {
      CommandNode<S> next = null;
      for (CommandNode<S> child : node.getChildren()) {
        if (!child.canUse(source)) continue;
        // An argument child takes the input as soon as it is reached, with no trial of later
        // siblings. Brigadier instead parses every fitting child and keeps the best.
        if (child.getType() != null) {
          arguments.put(child.getName(), child.getType().parse(rest));
        } else {
          int end = rest.indexOf(" ");
          if (!rest.substring(0, end < 0 ? rest.length() : end).equals(child.getName())) continue;
          rest.delete(0, end < 0 ? rest.length() : end);
        }
        next = child;
        break;
      }
      if (next == null) break;
      if (rest.length() > 0) rest.deleteCharAt(0);
      node = next;
    }
    if (rest.length() > 0 || node.getCommand() == null)
      throw new CommandSyntaxException("Unknown or incomplete command: " + input);
    return node.getCommand().run(new CommandContext<>(source, arguments));
  }
}
