// Stand-in for Brigadier's CommandNode (stubs/, never packed into Backup.jar): a literal when it
// has no argument type.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
  private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
  private final String name;
  private final ArgumentType<?> type;
  private final Command<S> command;
  private final Predicate<S> requirement;

  public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
    this.name = name;
    this.type = type;
    this.command = command;
    this.requirement = requirement;
  }

  public String getName() {
    return name;
  }

  public ArgumentType<?> getType() {
    return type;
  }

  public Command<S> getCommand() {
    return command;
  }

  public Collection<CommandNode<S>> getChildren() {
    return children.values();
  }

  public CommandNode<S> getChild(String child) {
    return children.get(child);
  }

  public boolean canUse(S source) {
    return requirement.test(source);
  }

  public void addChild(CommandNode<S> node) {
    children.put(node.name, node);
  }
}
