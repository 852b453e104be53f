/*
 * Holds one account's salted password hash and its permission set. The owning UserManager is asked
 * to save whenever the permissions are replaced; that reference is transient, so it is left out of
 * the saved JSON.
 */
package de.tordalor.restmodule.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

public class User {
  @Getter private final String username;
  private String passwordHash;
  private String salt;
  private Encryption.HashAlgorithm algorithm;
  @Getter private Set<Permission> permissions = EnumSet.noneOf(Permission.class);
  transient UserManager userManager;

  User(UserManager userManager, String username, String password) {
    this.userManager = userManager;
    this.username = username;
    setPassword(password);
  }

  public boolean checkPassword(String password) {
    // The stored salt and algorithm rebuild the hash, and MessageDigest.isEqual compares it in
    // time that does not depend on where the bytes first differ.
    byte[] hash = Encryption.hash(password, salt, algorithm).getBytes(StandardCharsets.UTF_8);
    return MessageDigest.isEqual(hash, passwordHash.getBytes(StandardCharsets.UTF_8));
  }

  /** Returns false when the current password is wrong. */
  public boolean changePassword(String newPassword, String currentPassword) {
    if (!checkPassword(currentPassword)) {
      return false;
    }
    setPassword(newPassword);
    return true;
  }

  public void setPermissions(Set<Permission> permissions) {
    // Copying into a fresh EnumSet keeps later changes to the caller's set from reaching this
    // user.
    this.permissions = EnumSet.noneOf(Permission.class);
    this.permissions.addAll(permissions);
    userManager.save();
  }

  public boolean hasPermission(Permission permission) {
    return permissions.contains(permission);
  }

  public List<String> getPermissionNames() {
    // Sorted by declaration order in Permission, not alphabetically.
    return permissions.stream().sorted().map(Enum::name).toList();
  }

  private void setPassword(String password) {
    // A new salt on every change gives the same password a different hash each time; salt and
    // algorithm must be set before hashing.
    salt = Encryption.generateSalt();
    algorithm = Encryption.HashAlgorithm.CURRENT;
    passwordHash = Encryption.hash(password, salt, algorithm);
  }
}
