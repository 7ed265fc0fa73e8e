// Stand-in for Brigadier's CommandSyntaxException (stubs/, never packed into Backup.jar).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
  public CommandSyntaxException(String message) {
    super(message);
  }
}
