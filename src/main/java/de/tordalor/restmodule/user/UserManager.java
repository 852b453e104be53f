/*
 * Loads all accounts from users.json in the module's data folder when it is constructed and keeps
 * them in a map keyed by username. It rewrites the whole file after each change it makes, and User
 * calls save through its back reference.
 */
package de.tordalor.restmodule.user;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.tordalor.core.console.Console;
import de.tordalor.restmodule.RestModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

public class UserManager {
  /**
   * The whole name must be 3 to 32 letters, digits, underscores or hyphens: "admin" passes, but
   * "ab" and "a b" do not.
   */
  public static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_-]{3,32}");
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  private final Path file = RestModule.getInstance().getDataFolder().toPath().resolve("users.json");
  /**
   * Sorted by name, so getAllUserNames gives names in String order, with capitals before
   * lowercase.
   */
  private final Map<String, User> users = new ConcurrentSkipListMap<>();

  public UserManager() {
    try {
      if (Files.exists(file)) {
        for (User user : GSON.fromJson(Files.readString(file), User[].class)) {
          // Gson skips the transient back reference, so it is restored here before any setter can
          // call save.
          user.userManager = this;
          users.put(user.getUsername(), user);
        }
      }
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  /** Creates the user admin with every permission when there is no user yet. */
  public void createAdminAccount() {
    if (!users.isEmpty()) {
      return;
    }
    // Twenty characters of the token carry 120 random bits, six per character.
    String password = Encryption.generateToken().substring(0, 20);
    createUser("admin", password).ifPresent(admin -> admin.setPermissions(EnumSet.allOf(Permission.class)));
    Console.info("[RestModule] Created the user 'admin' with the password %s (shown only this once)", password);
  }

  /** Gives the new permissions to every user who holds all the others. */
  public void grantNewPermissions(Set<Permission> newPermissions) {
    EnumSet<Permission> others = EnumSet.allOf(Permission.class);
    // If MANAGE_WRAPPERS is new, others holds the other 17 permissions, and only users holding all
    // 17 get it. An empty set adds nothing but still saves.
    others.removeAll(newPermissions);
    users.values().stream()
      .filter(user -> user.getPermissions().containsAll(others))
      .forEach(user -> user.getPermissions().addAll(newPermissions));
    save();
  }

  public Optional<User> getUser(String username) {
    return Optional.ofNullable(users.get(username));
  }

  public List<User> getUsers() {
    return List.copyOf(users.values());
  }

  public List<String> getAllUserNames() {
    return List.copyOf(users.keySet());
  }

  /** Empty when the name is invalid or taken. */
  public synchronized Optional<User> createUser(String username, String password) {
    // Synchronized, so two calls cannot both pass this check for the same name.
    if (!USERNAME.matcher(username).matches() || users.containsKey(username)) {
      return Optional.empty();
    }
    User user = new User(this, username, password);
    users.put(username, user);
    save();
    return Optional.of(user);
  }

  public void deleteUser(User user) {
    users.remove(user.getUsername());
    save();
  }

  public void passwordChanged(User user) {
    save();
  }

  synchronized void save() {
    try {
      Files.writeString(file, GSON.toJson(users.values()));
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }
}
