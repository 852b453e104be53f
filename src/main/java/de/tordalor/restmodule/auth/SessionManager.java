/*
 * Keeps login sessions and single-use console tickets in memory, each keyed by a random token from
 * Encryption. authenticate extends a session's expiry every time it succeeds, so the expiry slides
 * with use. A daemon thread removes expired sessions and tickets once a minute. Lookups also drop
 * expired or orphaned entries on their own. shutdown stops that thread and clears both maps.
 */
package de.tordalor.restmodule.auth;

import de.tordalor.restmodule.user.Encryption;
import de.tordalor.restmodule.user.User;
import de.tordalor.restmodule.user.UserManager;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

public class SessionManager {
  private final UserManager userManager;
  private final Duration sessionTimeout;
  private final Duration ticketTimeout;
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final Map<String, ConsoleTicket> consoleTickets = new ConcurrentHashMap<>();
  /**
   * A daemon thread, so the cleaner never keeps the JVM alive on its own.
   */
  private final ScheduledExecutorService cleaner =
    Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "rest-session-cleaner");
      thread.setDaemon(true);
      return thread;
    });

  public SessionManager(UserManager userManager, Duration sessionTimeout, Duration ticketTimeout) {
    this.userManager = userManager;
    this.sessionTimeout = sessionTimeout;
    this.ticketTimeout = ticketTimeout;
    // The first cleanup runs one minute after construction and then once every minute.
    cleaner.scheduleAtFixedRate(this::removeExpired, 1, 1, TimeUnit.MINUTES);
  }

  public Session createSession(User user) {
    Session session = new Session(
      Encryption.generateToken(),
      user.getUsername(),
      now() + sessionTimeout.toMillis()
    );
    sessions.put(session.getToken(), session);
    return session;
  }

  public Optional<User> authenticate(String token) {
    if (token == null) {
      return Optional.empty();
    }

    Session session = sessions.get(token);
    if (session == null) {
      return Optional.empty();
    }

    // Expired sessions are removed on lookup as well, so a stale token fails even between cleaner
    // runs.
    if (session.getExpiresAt() < now()) {
      sessions.remove(token);
      return Optional.empty();
    }

    Optional<User> user = userManager.getUser(session.getUsername());
    // Drops sessions whose user no longer exists, so deleted accounts lose access at once.
    if (user.isEmpty()) {
      sessions.remove(token);
      return Optional.empty();
    }

    // Sliding expiry: a session used every 59 minutes under a 60-minute timeout never expires.
    // expiresAt is volatile so the cleaner thread sees the new value.
    session.expiresAt = now() + sessionTimeout.toMillis();
    return user;
  }

  public Optional<Session> getSession(String token) {
    // Returns the session even if it has expired, because unlike authenticate it checks neither
    // expiry nor the user.
    return Optional.ofNullable(token).map(sessions::get);
  }

  public void invalidate(String token) {
    if (token != null) {
      sessions.remove(token);
    }
  }

  public void invalidateAll(String username, String exceptToken) {
    // Removes every session of the user except the one with exceptToken. Passing null for
    // exceptToken removes them all.
    sessions.values().removeIf(session -> session.getUsername().equals(username)
      && !session.getToken().equals(exceptToken));
    // Console tickets are removed for the user without any exception.
    consoleTickets.values().removeIf(ticket -> ticket.username().equals(username));
  }

  public ConsoleTicket createConsoleTicket(User user, String serverName) {
    ConsoleTicket ticket = new ConsoleTicket(
      Encryption.generateToken(),
      user.getUsername(),
      serverName,
      now() + ticketTimeout.toMillis()
    );
    consoleTickets.put(ticket.ticket(), ticket);
    return ticket;
  }

  public Optional<ConsoleTicket> redeemConsoleTicket(String ticket) {
    if (ticket == null) {
      return Optional.empty();
    }

    // The ticket is removed before the expiry check, so each ticket can be redeemed at most once,
    // and an expired ticket is consumed as well.
    return Optional.ofNullable(consoleTickets.remove(ticket))
      .filter(consoleTicket -> consoleTicket.expiresAt() >= now());
  }

  public long getTicketTimeoutSeconds() {
    return ticketTimeout.toSeconds();
  }

  public void shutdown() {
    // shutdownNow interrupts a cleanup that is running, and the maps are cleared right after it.
    cleaner.shutdownNow();
    sessions.clear();
    consoleTickets.clear();
  }

  private void removeExpired() {
    long now = now();
    sessions.values().removeIf(session -> session.getExpiresAt() < now);
    consoleTickets.values().removeIf(ticket -> ticket.expiresAt() < now);
  }

  private static long now() {
    return System.currentTimeMillis();
  }

  @Getter
  public static class Session {
    private final String token;
    private final String username;
    private volatile long expiresAt;

    private Session(String token, String username, long expiresAt) {
      this.token = token;
      this.username = username;
      this.expiresAt = expiresAt;
    }
  }

  public record ConsoleTicket(String ticket, String username, String serverName, long expiresAt) {}
}
