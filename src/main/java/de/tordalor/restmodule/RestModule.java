/*
 * Sets up the REST module on enable. It loads or creates config.json in the data folder and builds
 * the user manager. It grants permissions that are absent from the saved known list, then writes
 * the config back. Next it starts the session manager and web server and registers the console
 * user commands. The static instance lets command handlers reach the user and session managers
 * after onEnable has run. onDisable stops the web server first, then clears sessions, then
 * unregisters commands.
 */
package de.tordalor.restmodule;

import de.tordalor.core.api.module.CloudModule;
import de.tordalor.core.config.JsonConfiguration;
import de.tordalor.core.console.Console;
import de.tordalor.restmodule.auth.SessionManager;
import de.tordalor.restmodule.commands.UserCommands;
import de.tordalor.restmodule.config.RestConfig;
import de.tordalor.restmodule.user.Permission;
import de.tordalor.restmodule.user.UserManager;
import de.tordalor.restmodule.web.WebServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import lombok.Getter;

public class RestModule extends CloudModule {
  /**
   * Counted as already known when the config has no known-permission list, so only permissions
   * outside this set are granted on that start.
   */
  private static final List<Permission> LEGACY_PERMISSIONS = List.of(
    Permission.CREATE_USER,
    Permission.DELETE_USER,
    Permission.CHANGE_USER_PERMISSIONS,
    Permission.SEE_ALL_SERVERS,
    Permission.SEE_ALL_USERS,
    Permission.SEE_ALL_GROUPS,
    Permission.START_SERVER,
    Permission.STOP_SERVER,
    Permission.EXECUTE_ON_SERVER,
    Permission.SEE_SERVER_CONSOLE
  );

  /**
   * Assigned at the start of onEnable and null before it, so getInstance callers depend on the
   * module having been enabled.
   */
  @Getter private static RestModule instance;
  @Getter private UserManager userManager;
  @Getter private SessionManager sessionManager;
  private WebServer webServer;

  @Override
  public void onEnable() {
    instance = this;
    getDataFolder().mkdirs();
    // Keeps any simpleLogger default level already set as a system property and otherwise sets
    // warn.
    System.setProperty(
      "org.slf4j.simpleLogger.defaultLogLevel",
      System.getProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn")
    );

    Path configPath = getDataFolder().toPath().resolve("config.json");
    RestConfig restConfig = (RestConfig) JsonConfiguration.loadOrCreateConfiguration(configPath, new RestConfig());

    userManager = new UserManager();
    // Runs before grantNewPermissions, which hands permissions to the users this manager holds.
    userManager.createAdminAccount();
    grantNewPermissions(restConfig);
    // Saving after grantNewPermissions stores the full current permission list, so the next start
    // finds no new permissions unless the enum gains values.
    JsonConfiguration.saveConfiguration(configPath, restConfig);
    // Clamps the config values to floors: a session timeout of 0 becomes 1 minute, and a ticket
    // time of 2 becomes 5 seconds.
    sessionManager = new SessionManager(
      userManager,
      Duration.ofMinutes(Math.max(1, restConfig.getSessionTimeoutMinutes())),
      Duration.ofSeconds(Math.max(5, restConfig.getConsoleTicketSeconds()))
    );
    webServer = new WebServer(restConfig, getDataFolder().toPath(), userManager, sessionManager);
    webServer.start();

    Console.info("Enabled RestModule");
    getCommandManager().registerCommands(this, new UserCommands());
  }

  private void grantNewPermissions(RestConfig restConfig) {
    EnumSet<Permission> known = EnumSet.noneOf(Permission.class);
    if (restConfig.getKnownPermissions() == null) {
      // Configs without a known-permission list count the legacy set as already known
      known.addAll(LEGACY_PERMISSIONS);
    } else {
      // Names that Permission.fromName does not resolve are skipped, so removed or misspelled
      // entries do not count as known.
      restConfig.getKnownPermissions().forEach(name -> Permission.fromName(name).ifPresent(known::add));
    }

    // Example: with no saved list, known holds the 10 legacy values and every other enum value
    // counts as new and is granted.
    EnumSet<Permission> newPermissions = EnumSet.complementOf(known);
    userManager.grantNewPermissions(newPermissions);
    restConfig.setKnownPermissions(Arrays.stream(Permission.values()).map(Enum::name).toList());
  }

  @Override
  public void onDisable() {
    // The web server is stopped before sessions are cleared, so no request can authenticate
    // against a half-cleared session map.
    webServer.stop();
    sessionManager.shutdown();
    getCommandManager().unregisterAllCommands(this);
  }

  @Override
  public void onReload() {}
}
