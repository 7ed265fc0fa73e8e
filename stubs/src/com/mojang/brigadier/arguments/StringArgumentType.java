// Stand-in for Brigadier's StringArgumentType (stubs/, never packed into Backup.jar).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
  private final boolean greedy;

  private StringArgumentType(boolean greedy) {
    this.greedy = greedy;
  }

  public static StringArgumentType word() {
    return new StringArgumentType(false);
  }

  public static StringArgumentType greedyString() {
    return new StringArgumentType(true);
  }

  public static String getString(CommandContext<?> context, String name) {
    return context.getArgument(name, String.class);
  }

  @Override
  public String parse(StringBuilder rest) {
    // word() takes any characters up to a space, while Brigadier's word accepts only letters,
    // digits and _-.+.
    int end = greedy || rest.indexOf(" ") < 0 ? rest.length() : rest.indexOf(" ");
    String value = rest.substring(0, end);
    rest.delete(0, end);
    return value;
  }
}
