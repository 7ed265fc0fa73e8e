// Stand-in for Brigadier's ArgumentType (stubs/, never packed into Backup.jar).
package com.mojang.brigadier.arguments;

/**
 * parse reads a StringBuilder, unlike Brigadier's, which reads a StringReader.
 */
public interface ArgumentType<T> {
  /** Takes this argument off the front of the rest of the command line. */
  T parse(StringBuilder rest);
}
