/*
 * Lists the rights a user can hold; fromName maps a name to its constant only on an exact,
 * case-sensitive match.
 */
package de.tordalor.restmodule.user;

import java.util.Arrays;
import java.util.Optional;

public enum Permission {
  CREATE_USER,
  DELETE_USER,
  CHANGE_USER_PERMISSIONS,
  SEE_ALL_SERVERS,
  SEE_ALL_USERS,
  SEE_ALL_GROUPS,
  START_SERVER,
  STOP_SERVER,
  EXECUTE_ON_SERVER,
  SEE_SERVER_CONSOLE,
  SEE_PLAYERS,
  MANAGE_PLAYERS,
  MANAGE_GROUPS,
  MANAGE_TEMPLATES,
  MANAGE_MAINTENANCE,
  MANAGE_MODULES,
  SEE_WRAPPERS,
  MANAGE_WRAPPERS;

  public static Optional<Permission> fromName(String name) {
    // An unknown or null name gives an empty Optional instead of the exception that valueOf would
    // throw.
    return Arrays.stream(values()).filter(permission -> permission.name().equals(name)).findFirst();
  }
}
