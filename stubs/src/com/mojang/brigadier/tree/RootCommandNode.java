// Stand-in for Brigadier's RootCommandNode (stubs/, never packed into Backup.jar).
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
  public RootCommandNode() {
    super("", null, null, s -> true);
  }
}
