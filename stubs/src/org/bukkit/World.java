// Stand-in for the Bukkit API's World (stubs/, never packed into Backup.jar).
package org.bukkit;

import java.io.File;

public interface World {
  File getWorldFolder();

  void save();

  boolean isAutoSave();

  void setAutoSave(boolean value);
}
