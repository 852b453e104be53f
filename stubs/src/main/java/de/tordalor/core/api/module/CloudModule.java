package de.tordalor.core.api.module;

import de.tordalor.core.command.CommandManager;

import java.io.File;

/** Stand-in for the cloud core: the base class of a module that the cloud loads. */
public abstract class CloudModule {
  private ModuleInfo moduleInfo;
  private File dataFolder;
  private CommandManager commandManager;
  private ModuleApi moduleApi;

  public abstract void onEnable();

  public abstract void onDisable();

  public abstract void onReload();

  void init(String name, File dataFolder, CommandManager commandManager, ModuleApi moduleApi) {
    this.moduleInfo = new ModuleInfo(name);
    this.dataFolder = dataFolder;
    this.commandManager = commandManager;
    this.moduleApi = moduleApi;
  }

  public ModuleInfo getModuleInfo() {
    return moduleInfo;
  }

  public File getDataFolder() {
    return dataFolder;
  }

  public CommandManager getCommandManager() {
    return commandManager;
  }

  public ModuleApi getModuleApi() {
    return moduleApi;
  }

  public static final class ModuleInfo {
    private final String name;

    private ModuleInfo(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }
}
