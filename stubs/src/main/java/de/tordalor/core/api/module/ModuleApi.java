package de.tordalor.core.api.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.tordalor.core.command.CommandManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Stand-in for the cloud core: the module API. Groups, servers, players and wrappers live in
 * memory; server jars, templates, server folders and module files are folders under the cloud's
 * working folder. Nothing is started on other machines and no connection is opened.
 */
public class ModuleApi {
  private final Path folder;
  private final CommandManager commandManager;
  private final Map<String, LoadedModule> modules = new ConcurrentSkipListMap<>();
  private final Map<String, JsonObject> groups = new ConcurrentSkipListMap<>();
  private final Map<String, Server> servers = new ConcurrentSkipListMap<>();
  private final Map<UUID, Player> players = new ConcurrentSkipListMap<>();
  private final Map<String, Wrapper> wrappers = new ConcurrentSkipListMap<>();
  private final List<JsonObject> stats = new CopyOnWriteArrayList<>();
  private final ScheduledExecutorService statsTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "cloud-stats");
    thread.setDaemon(true);
    return thread;
  });
  private volatile boolean maintenance;
  private volatile String motd = "";
  private volatile String maintenanceMotd = "";

  public ModuleApi(Path folder, CommandManager commandManager) {
    this.folder = folder.toAbsolutePath().normalize();
    this.commandManager = commandManager;
    for (String name : List.of("server-jars", "templates", "modules", "servers")) {
      createDirectories(this.folder.resolve(name));
    }
    statsTimer.scheduleAtFixedRate(this::sample, 0, 1, TimeUnit.MINUTES);
  }

  public void enable(CloudModule module, String name) {
    module.init(name, folder.resolve("modules").resolve(name).toFile(), commandManager, this);
    modules.put(name, new LoadedModule(module, null));
    module.onEnable();
  }

  public void disableAll() {
    modules.keySet().forEach(this::disableModule);
    statsTimer.shutdownNow();
  }

  public boolean join(String playerName, String serverName) {
    Server server = servers.get(serverName);
    if (server == null) {
      return false;
    }
    Player player = new Player(UUID.randomUUID(), playerName, serverName);
    players.put(player.uuid(), player);
    server.print(playerName + " joined the game");
    return true;
  }

  public List<String> getServerJars() {
    return fileNames(folder.resolve("server-jars")).stream().filter(name -> name.endsWith(".jar")).toList();
  }

  public List<String> getJavaRuntimes() {
    return List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString());
  }

  public ModuleApiResult createServerGroup(String name, String type, int memory, boolean staticServer, String wrapper,
                                           int minServers, boolean fallback, String serverJar) {
    if (groups.containsKey(name)) {
      return ModuleApiResult.failed("The group " + name + " already exists");
    } else if (memory < 1) {
      return ModuleApiResult.failed("The memory must be at least 1 MB");
    } else if (!getServerJars().contains(serverJar)) {
      return ModuleApiResult.failed("The server jar " + serverJar + " does not exist");
    } else if (wrapper != null && !wrappers.containsKey(wrapper)) {
      return ModuleApiResult.failed("The wrapper " + wrapper + " is not registered");
    }
    createDirectories(folder.resolve("templates").resolve(name).resolve("default"));
    JsonObject group = new JsonObject();
    group.addProperty("group_name", name);
    group.addProperty("type", type);
    group.addProperty("memory", memory);
    group.addProperty("max_players", 20);
    group.addProperty("group_static", staticServer);
    group.addProperty("wrapper", wrapper);
    group.addProperty("min_servers", minServers);
    group.addProperty("fallback", fallback);
    group.addProperty("remove_old_logs", false);
    group.addProperty("server_jar", serverJar);
    group.addProperty("java_command", getJavaRuntimes().get(0));
    groups.put(name, group);
    return ModuleApiResult.ok("Created the group " + name);
  }

  public JsonArray getServerGroupsInfos(String name) {
    JsonArray array = new JsonArray();
    for (JsonObject group : name == null ? groups.values() : Optional.ofNullable(groups.get(name)).stream().toList()) {
      JsonObject info = group.deepCopy();
      JsonArray serverNames = new JsonArray();
      servers.values().stream().filter(server -> server.group.equals(info.get("group_name").getAsString()))
        .forEach(server -> serverNames.add(server.name));
      info.add("servers", serverNames);
      array.add(info);
    }
    return array;
  }

  public ModuleApiResult editServerGroup(String name, Integer memory, Integer maxPlayers, Integer minServers,
                                         Boolean fallback, Boolean removeOldLogs) {
    JsonObject group = groups.get(name);
    if (group == null) {
      return ModuleApiResult.missing("The group " + name + " does not exist");
    } else if (memory != null && memory < 1) {
      return ModuleApiResult.failed("The memory must be at least 1 MB");
    }
    Optional.ofNullable(memory).ifPresent(value -> group.addProperty("memory", value));
    Optional.ofNullable(maxPlayers).ifPresent(value -> group.addProperty("max_players", value));
    Optional.ofNullable(minServers).ifPresent(value -> group.addProperty("min_servers", value));
    Optional.ofNullable(fallback).ifPresent(value -> group.addProperty("fallback", value));
    Optional.ofNullable(removeOldLogs).ifPresent(value -> group.addProperty("remove_old_logs", value));
    return ModuleApiResult.ok("Edited the group " + name);
  }

  public ModuleApiResult setServerGroupJavaRuntime(String name, String javaCommand) {
    JsonObject group = groups.get(name);
    if (group == null) {
      return ModuleApiResult.missing("The group " + name + " does not exist");
    } else if (!getJavaRuntimes().contains(javaCommand)) {
      return ModuleApiResult.failed("The Java runtime " + javaCommand + " does not exist");
    }
    group.addProperty("java_command", javaCommand);
    return ModuleApiResult.ok("Set the Java runtime of " + name);
  }

  public ModuleApiResult deleteServerGroup(String name) {
    if (groups.remove(name) == null) {
      return ModuleApiResult.missing("The group " + name + " does not exist");
    }
    servers.values().stream().filter(server -> server.group.equals(name)).forEach(server -> stop(server.name));
    return ModuleApiResult.ok("Deleted the group " + name);
  }

  public ModuleApiResult syncServerGroupTemplate(String name) {
    return groups.containsKey(name) ? ModuleApiResult.ok("Synced the template of " + name)
      : ModuleApiResult.missing("The group " + name + " does not exist");
  }

  public synchronized boolean start(String group, int amount) {
    if (!groups.containsKey(group)) {
      return false;
    }
    for (int started = 0, number = 1; started < amount; number++) {
      String name = group + "-" + number;
      if (!servers.containsKey(name)) {
        Server server = new Server(name, group);
        copy(folder.resolve("templates").resolve(group).resolve("default"), server.folder());
        servers.put(name, server);
        server.print("Started the server " + name + " of the group " + group);
        started++;
      }
    }
    return true;
  }

  public JsonArray getServerInfos(String name) {
    JsonArray array = new JsonArray();
    for (Server server : name == null ? servers.values() : Optional.ofNullable(servers.get(name)).stream().toList()) {
      JsonObject info = new JsonObject();
      info.addProperty("server_name", server.name);
      info.addProperty("group_name", server.group);
      info.addProperty("online_state", "online");
      JsonArray playerNames = new JsonArray();
      players.values().stream().filter(player -> player.server().equals(server.name))
        .forEach(player -> playerNames.add(player.name()));
      info.add("players", playerNames);
      array.add(info);
    }
    return array;
  }

  public List<String> getServerConsole(String name) {
    Server server = servers.get(name);
    return server == null ? List.of() : List.copyOf(server.console);
  }

  public Optional<AutoCloseable> subscribeConsole(String name, Consumer<String> subscriber) {
    return Optional.ofNullable(servers.get(name)).map(server -> {
      server.subscribers.add(subscriber);
      return () -> server.subscribers.remove(subscriber);
    });
  }

  public boolean execute(String name, String command) {
    Server server = servers.get(name);
    if (server != null) {
      server.print("> " + command);
    }
    return server != null;
  }

  public boolean stop(String name) {
    Server server = servers.remove(name);
    if (server == null) {
      return false;
    }
    players.values().removeIf(player -> player.server().equals(name));
    delete(server.folder());
    return true;
  }

  public ModuleApiResult kill(String name) {
    return stop(name) ? ModuleApiResult.ok("Killed the server " + name)
      : ModuleApiResult.missing("The server " + name + " does not exist");
  }

  public ModuleApiResult restart(String name) {
    Server server = servers.get(name);
    if (server == null) {
      return ModuleApiResult.missing("The server " + name + " does not exist");
    }
    server.print("Stopping the server " + name);
    server.print("Started the server " + name + " of the group " + server.group);
    return ModuleApiResult.ok("Restarted the server " + name);
  }

  public ModuleApiResult saveServerToTemplate(String name, String variant) {
    Server server = servers.get(name);
    if (server == null) {
      return ModuleApiResult.missing("The server " + name + " does not exist");
    }
    copy(server.folder(), folder.resolve("templates").resolve(server.group).resolve(variant));
    return ModuleApiResult.ok("Saved the server " + name + " into " + server.group + "/" + variant);
  }

  public JsonArray getPlayers() {
    JsonArray array = new JsonArray();
    for (Player player : players.values()) {
      JsonObject info = new JsonObject();
      info.addProperty("uuid", player.uuid().toString());
      info.addProperty("name", player.name());
      info.addProperty("server", player.server());
      array.add(info);
    }
    return array;
  }

  public ModuleApiResult kickPlayer(UUID uuid, String message) {
    Player player = players.remove(uuid);
    if (player == null) {
      return ModuleApiResult.missing("The player " + uuid + " is not online");
    }
    servers.get(player.server()).print("Kicked " + player.name() + (message == null ? "" : ": " + message));
    return ModuleApiResult.ok("Kicked " + player.name());
  }

  public ModuleApiResult messagePlayer(UUID uuid, String message) {
    Player player = players.get(uuid);
    if (player == null) {
      return ModuleApiResult.missing("The player " + uuid + " is not online");
    }
    servers.get(player.server()).print("Message to " + player.name() + ": " + message);
    return ModuleApiResult.ok("Sent the message to " + player.name());
  }

  public JsonObject getOverview() {
    JsonObject overview = new JsonObject();
    overview.addProperty("groups", groups.size());
    overview.addProperty("servers", servers.size());
    overview.addProperty("players", players.size());
    overview.addProperty("wrappers", wrappers.size());
    overview.addProperty("maintenance", maintenance);
    return overview;
  }

  public JsonArray getServerStats(int limit) {
    JsonArray array = new JsonArray();
    List<JsonObject> samples = List.copyOf(stats);
    samples.subList(Math.max(0, samples.size() - limit), samples.size()).forEach(array::add);
    return array;
  }

  public boolean isMaintenance() {
    return maintenance;
  }

  public void setMaintenance(boolean maintenance) {
    this.maintenance = maintenance;
  }

  public JsonObject getMotd() {
    JsonObject json = new JsonObject();
    json.addProperty("motd", motd);
    json.addProperty("maintenance_motd", maintenanceMotd);
    return json;
  }

  public ModuleApiResult setMotd(String motd, String maintenanceMotd) {
    this.motd = motd == null ? this.motd : motd;
    this.maintenanceMotd = maintenanceMotd == null ? this.maintenanceMotd : maintenanceMotd;
    return ModuleApiResult.ok("Changed the MOTD");
  }

  public String renderText(String text) {
    return GsonComponentSerializer.gson().serialize(LegacyComponentSerializer.legacyAmpersand().deserialize(text));
  }

  public JsonObject getModules() {
    JsonArray array = new JsonArray();
    modules.forEach((name, module) -> {
      JsonObject info = new JsonObject();
      info.addProperty("name", name);
      info.addProperty("file", module.file());
      array.add(info);
    });
    JsonObject json = new JsonObject();
    json.add("modules", array);
    return json;
  }

  public ModuleApiResult loadModule(String file) {
    if (!file.endsWith(".jar") || !Files.isRegularFile(folder.resolve("modules").resolve(file))) {
      return ModuleApiResult.missing("There is no module file " + file);
    } else if (modules.values().stream().anyMatch(module -> file.equals(module.file()))) {
      return ModuleApiResult.failed("The module file " + file + " is already loaded");
    }
    String name = file.substring(0, file.length() - ".jar".length());
    modules.put(name, new LoadedModule(null, file));
    return ModuleApiResult.ok("Loaded the module " + name);
  }

  public ModuleApiResult reloadModule(String name) {
    LoadedModule module = modules.get(name);
    if (module == null) {
      return ModuleApiResult.missing("The module " + name + " is not loaded");
    }
    Optional.ofNullable(module.module()).ifPresent(CloudModule::onReload);
    return ModuleApiResult.ok("Reloaded the module " + name);
  }

  public ModuleApiResult disableModule(String name) {
    LoadedModule module = modules.remove(name);
    if (module == null) {
      return ModuleApiResult.missing("The module " + name + " is not loaded");
    }
    Optional.ofNullable(module.module()).ifPresent(CloudModule::onDisable);
    return ModuleApiResult.ok("Disabled the module " + name);
  }

  public JsonArray getTemplates() {
    JsonArray array = new JsonArray();
    for (String group : fileNames(folder.resolve("templates"))) {
      JsonObject template = new JsonObject();
      template.addProperty("group", group);
      JsonArray variants = new JsonArray();
      fileNames(folder.resolve("templates").resolve(group)).forEach(variants::add);
      template.add("variants", variants);
      array.add(template);
    }
    return array;
  }

  public ModuleApiResult listTemplateFiles(String group, String variant, String path) {
    Path directory = templatePath(group, variant, path);
    if (directory == null) {
      return ModuleApiResult.failed("The path leaves the template");
    } else if (!Files.isDirectory(directory)) {
      return ModuleApiResult.missing("The folder " + path + " does not exist");
    }
    JsonArray files = new JsonArray();
    for (String name : fileNames(directory)) {
      Path file = directory.resolve(name);
      JsonObject info = new JsonObject();
      info.addProperty("name", name);
      info.addProperty("directory", Files.isDirectory(file));
      info.addProperty("size", file.toFile().length());
      files.add(info);
    }
    return ModuleApiResult.ok("Listed " + files.size() + " files", files);
  }

  public ModuleApiResult writeTemplateFile(String group, String variant, String path, InputStream content) {
    Path file = templatePath(group, variant, path);
    if (file == null) {
      return ModuleApiResult.failed("The path leaves the template");
    }
    try {
      Files.createDirectories(file.getParent());
      Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
      return ModuleApiResult.ok("Saved " + path);
    } catch (IOException exception) {
      return ModuleApiResult.failed("Could not save " + path + ": " + exception.getMessage());
    }
  }

  public ModuleApiResult createTemplateFolder(String group, String variant, String path) {
    Path directory = templatePath(group, variant, path);
    if (directory == null) {
      return ModuleApiResult.failed("The path leaves the template");
    }
    createDirectories(directory);
    return ModuleApiResult.ok("Created the folder " + path);
  }

  public ModuleApiResult deleteTemplateFile(String group, String variant, String path) {
    boolean everything = path == null || path.isBlank();
    Path file = templatePath(group, variant, everything ? "" : path);
    if (file == null) {
      return ModuleApiResult.failed("The path leaves the template");
    } else if (!Files.exists(file)) {
      return ModuleApiResult.missing("The file " + path + " does not exist");
    }
    if (everything) {
      fileNames(file).forEach(name -> delete(file.resolve(name)));
    } else {
      delete(file);
    }
    return ModuleApiResult.ok("Deleted " + (everything ? "everything" : path));
  }

  public ModuleApiResult templateFile(String group, String variant, String path) {
    Path file = templatePath(group, variant, path);
    if (file == null) {
      return ModuleApiResult.failed("The path leaves the template");
    } else if (!Files.isRegularFile(file)) {
      return ModuleApiResult.missing("The file " + path + " does not exist");
    }
    return ModuleApiResult.ok("Found " + path, new JsonPrimitive(file.toString()));
  }

  public JsonArray getWrappers() {
    JsonArray array = new JsonArray();
    for (Wrapper wrapper : wrappers.values()) {
      JsonObject info = new JsonObject();
      info.addProperty("name", wrapper.name());
      info.addProperty("address", wrapper.address());
      info.addProperty("online", wrapper.online());
      array.add(info);
    }
    return array;
  }

  public synchronized ModuleApiResult addWrapper(String address, UUID key) {
    if (wrappers.values().stream().anyMatch(wrapper -> wrapper.address().equals(address))) {
      return ModuleApiResult.failed("A wrapper for " + address + " is already registered");
    }
    Wrapper wrapper = new Wrapper("Wrapper-" + (wrappers.size() + 1), address, key == null ? UUID.randomUUID() : key, true);
    wrappers.put(wrapper.name(), wrapper);
    JsonObject data = new JsonObject();
    data.addProperty("name", wrapper.name());
    data.addProperty("key", wrapper.key().toString());
    return ModuleApiResult.ok("Registered " + wrapper.name(), data);
  }

  public ModuleApiResult stopWrapper(String name) {
    Wrapper wrapper = wrappers.computeIfPresent(name, (key, old) -> new Wrapper(old.name(), old.address(), old.key(), false));
    return wrapper == null ? ModuleApiResult.missing("The wrapper " + name + " does not exist")
      : ModuleApiResult.ok("Stopped the wrapper " + name);
  }

  private void sample() {
    JsonObject sample = new JsonObject();
    sample.addProperty("time", System.currentTimeMillis());
    sample.addProperty("servers", servers.size());
    sample.addProperty("players", players.size());
    stats.add(sample);
  }

  /** The path inside the template variant, or null when it leaves the variant's folder. */
  private Path templatePath(String group, String variant, String path) {
    Path templates = folder.resolve("templates");
    Path base = templates.resolve(group).resolve(variant).normalize();
    Path resolved = base.resolve(path == null ? "" : path).normalize();
    return base.getParent().getParent().equals(templates) && resolved.startsWith(base) ? resolved : null;
  }

  private static List<String> fileNames(Path directory) {
    try (Stream<Path> files = Files.list(directory)) {
      return files.map(file -> file.getFileName().toString()).sorted().toList();
    } catch (IOException exception) {
      return List.of();
    }
  }

  private static void createDirectories(Path directory) {
    try {
      Files.createDirectories(directory);
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  private static void copy(Path source, Path target) {
    try (Stream<Path> files = Files.walk(source)) {
      for (Path file : files.toList()) {
        Path copy = target.resolve(source.relativize(file).toString());
        if (Files.isDirectory(file)) {
          Files.createDirectories(copy);
        } else {
          Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  private static void delete(Path path) {
    try (Stream<Path> files = Files.walk(path)) {
      for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
        Files.delete(file);
      }
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  private record LoadedModule(CloudModule module, String file) {}

  private record Player(UUID uuid, String name, String server) {}

  private record Wrapper(String name, String address, UUID key, boolean online) {}

  private final class Server {
    private final String name;
    private final String group;
    private final List<String> console = new CopyOnWriteArrayList<>();
    private final List<Consumer<String>> subscribers = new CopyOnWriteArrayList<>();

    private Server(String name, String group) {
      this.name = name;
      this.group = group;
    }

    private Path folder() {
      return folder.resolve("servers").resolve(name);
    }

    private void print(String line) {
      console.add(line);
      subscribers.forEach(subscriber -> subscriber.accept(line));
    }
  }
}
