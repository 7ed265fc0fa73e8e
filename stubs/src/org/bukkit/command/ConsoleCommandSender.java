// Stand-in for the Bukkit API's ConsoleCommandSender (stubs/, never packed into Backup.jar).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
