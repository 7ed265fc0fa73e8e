// Stand-in for the Bukkit API's Material (stubs/, never packed into Backup.jar): the items the menu uses.
package org.bukkit;

public enum Material {
  BLACK_STAINED_GLASS_PANE, ENDER_CHEST, CLOCK, CHEST;

  /**
   * Matches exact names only; Bukkit also accepts other letter case and a minecraft: prefix.
   */
  public static Material matchMaterial(String name) {
    for (Material m : values()) if (m.name().equals(name)) return m;
    return null;
  }
}
