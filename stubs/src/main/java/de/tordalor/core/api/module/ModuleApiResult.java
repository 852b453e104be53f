package de.tordalor.core.api.module;

import com.google.gson.JsonElement;

/** Stand-in for the cloud core: the outcome of a module API call, with optional data. */
public record ModuleApiResult(boolean success, boolean notFound, String message, JsonElement data) {
  public boolean isSuccess() {
    return success;
  }

  static ModuleApiResult ok(String message) {
    return new ModuleApiResult(true, false, message, null);
  }

  static ModuleApiResult ok(String message, JsonElement data) {
    return new ModuleApiResult(true, false, message, data);
  }

  static ModuleApiResult failed(String message) {
    return new ModuleApiResult(false, false, message, null);
  }

  static ModuleApiResult missing(String message) {
    return new ModuleApiResult(false, true, message, null);
  }
}
