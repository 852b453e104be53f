/*
 * Throttles login attempts per address and username pair, using a fixed five-minute window that
 * opens at the first failure. isBlocked turns true once five failures fall within that window. A
 * successful login is meant to call reset, which drops the count for the pair.
 */
package de.tordalor.restmodule.auth;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginRateLimiter {
  private static final int MAX_FAILURES = 5;
  private static final Duration WINDOW = Duration.ofMinutes(5);

  private final Map<String, Attempts> attempts = new ConcurrentHashMap<>();

  public boolean isBlocked(String address, String username) {
    Attempts current = attempts.get(key(address, username));
    if (current == null) {
      return false;
    }

    // A window counts as expired only once its start is more than five minutes past. The stale
    // entry is removed here, so the next failure opens a fresh window.
    if (current.windowStart + WINDOW.toMillis() < System.currentTimeMillis()) {
      attempts.remove(key(address, username));
      return false;
    }

    // Example: failures at 0, 1, 2, 3 and 4 minutes block the pair until minute 5 after the first
    // failure. The window does not slide.
    return current.failures >= MAX_FAILURES;
  }

  public void recordFailure(String address, String username) {
    long now = System.currentTimeMillis();
    attempts.compute(key(address, username), (key, current) -> {
      // Runs atomically per key inside compute, so concurrent failures for the same pair are all
      // counted.
      if (current == null || current.windowStart + WINDOW.toMillis() < now) {
        return new Attempts(now, 1);
      }

      return new Attempts(current.windowStart, current.failures + 1);
    });
    // Prune expired entries once the map grows large
    if (attempts.size() > 10_000) {
      // Pruning runs only when the map exceeds 10,000 entries, and removes just the expired
      // windows.
      attempts.values().removeIf(entry -> entry.windowStart + WINDOW.toMillis() < now);
    }
  }

  public void reset(String address, String username) {
    attempts.remove(key(address, username));
  }

  public long getWindowSeconds() {
    return WINDOW.toSeconds();
  }

  private static String key(String address, String username) {
    // Only the username is lower-cased, so "Admin" and "admin" from the same address share one
    // counter.
    return address + "|" + username.toLowerCase(Locale.ROOT);
  }

  private record Attempts(long windowStart, int failures) {}
}
