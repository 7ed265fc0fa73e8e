// Stand-in for the Fabric loader's DedicatedServerModInitializer (stubs/, never packed into Backup.jar).
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
  void onInitializeServer();
}
