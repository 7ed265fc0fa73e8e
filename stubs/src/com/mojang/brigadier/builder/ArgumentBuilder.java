// Stand-in for Brigadier's ArgumentBuilder (stubs/, never packed into Backup.jar).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
  final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
  Command<S> command;
  Predicate<S> requirement = s -> true;

  protected abstract T getThis();

  public abstract CommandNode<S> build();

  public T then(ArgumentBuilder<S, ?> argument) {
    // Keeps the child builder and builds it only in build(), whereas Brigadier builds the child
    // inside then().
    children.add(argument);
    return getThis();
  }

  public T executes(Command<S> value) {
    command = value;
    return getThis();
  }

  public T requires(Predicate<S> value) {
    requirement = value;
    return getThis();
  }

  <N extends CommandNode<S>> N withChildren(N node) {
    for (ArgumentBuilder<S, ?> child : children) node.addChild(child.build());
    return node;
  }
}
