// Stand-in for the Bukkit API's Listener (stubs/, never packed into Backup.jar).
package org.bukkit.event;

public interface Listener {}
