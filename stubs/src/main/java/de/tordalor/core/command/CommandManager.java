package de.tordalor.core.command;

import de.tordalor.core.api.module.CloudModule;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the cloud core: the console commands that modules register. */
public class CommandManager {
  private final Map<String, Command> commands = new ConcurrentHashMap<>();

  public void registerCommands(CloudModule module, Object handler) {
    for (Method method : handler.getClass().getMethods()) {
      CommandMethod commandMethod = method.getAnnotation(CommandMethod.class);
      if (commandMethod != null) {
        commands.put(commandMethod.value(), new Command(module, handler, method));
      }
    }
  }

  public void unregisterAllCommands(CloudModule module) {
    commands.values().removeIf(command -> command.module() == module);
  }

  public boolean dispatch(String line) throws ReflectiveOperationException {
    Command command = commands.get(line);
    if (command == null) {
      return false;
    }
    command.method().invoke(command.handler());
    return true;
  }

  private record Command(CloudModule module, Object handler, Method method) {}
}
