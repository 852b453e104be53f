package de.tordalor.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in for the cloud core: configurations kept as pretty JSON files. */
public final class JsonConfiguration {
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  private JsonConfiguration() {}

  public static Object loadOrCreateConfiguration(Path path, Object defaults) {
    try {
      if (Files.exists(path)) {
        return GSON.fromJson(Files.readString(path), defaults.getClass());
      }
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
    saveConfiguration(path, defaults);
    return defaults;
  }

  public static void saveConfiguration(Path path, Object configuration) {
    try {
      Files.createDirectories(path.toAbsolutePath().getParent());
      Files.writeString(path, GSON.toJson(configuration));
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }
}
