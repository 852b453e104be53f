package de.tordalor.core;

import de.tordalor.core.api.module.CloudModule;
import de.tordalor.core.api.module.ModuleApi;
import de.tordalor.core.command.CommandManager;
import de.tordalor.core.console.Console;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

/** Stand-in for the cloud core: loads RestModule the way the cloud does and reads console lines. */
public class Cloud {
  private final CommandManager commandManager = new CommandManager();
  private final ModuleApi moduleApi;

  public Cloud(Path folder) {
    moduleApi = new ModuleApi(folder, commandManager);
  }

  public void start() throws ReflectiveOperationException {
    Class<?> moduleClass = Class.forName("de.tordalor.restmodule.RestModule");
    moduleApi.enable((CloudModule) moduleClass.getConstructor().newInstance(), "RestModule");
  }

  /** Handles one console line; false once the cloud has stopped. */
  public boolean input(String line) throws ReflectiveOperationException {
    if (Console.answer(line)) {
      return true;
    }
    String[] words = line.split(" ");
    if (line.equals("stop")) {
      moduleApi.disableAll();
      return false;
    } else if (words.length == 3 && words[0].equals("join")) {
      if (!moduleApi.join(words[1], words[2])) {
        Console.error("The server %s is not running", words[2]);
      }
    } else if (!line.isEmpty() && !commandManager.dispatch(line)) {
      Console.error("Unknown command '%s'", line);
    }
    return true;
  }

  public static void main(String[] args) throws Exception {
    Cloud cloud = new Cloud(Path.of(args.length > 0 ? args[0] : "."));
    cloud.start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    String line;
    do {
      line = reader.readLine();
    } while (cloud.input(line == null ? "stop" : line.strip()));
  }
}
