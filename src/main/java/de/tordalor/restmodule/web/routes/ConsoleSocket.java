/*
 * Runs the console websocket for one server. onConnect turns a ticket into a user, checks the
 * ticket's server and the console permission, subscribes to live lines and sends the history.
 * onMessage runs commands for users whose execute permission was captured at connect. onClose,
 * onError and closeAll drop the entry and unsubscribe. The connections map, keyed by websocket
 * session id, is the only state these handlers share.
 */
package de.tordalor.restmodule.web.routes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.tordalor.core.console.Console;
import de.tordalor.restmodule.auth.SessionManager;
import de.tordalor.restmodule.user.Permission;
import de.tordalor.restmodule.user.User;
import de.tordalor.restmodule.user.UserManager;
import de.tordalor.restmodule.web.Api;

import io.javalin.websocket.WsConfig;
import io.javalin.websocket.WsContext;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

/**
 * The live console of a server: WS /servers/{name}/console/ws?ticket=... streams every console
 * line as soon as it is printed, and accepts command messages from users with execute permission.
 */
@RequiredArgsConstructor
public class ConsoleSocket {

    /**
     * Both codes lie in the 4000 to 4999 range that the WebSocket protocol leaves to applications,
     * and they mirror HTTP 401 and 404.
     */
    private static final int CLOSE_UNAUTHORIZED = 4_401;
    private static final int CLOSE_NOT_FOUND = 4_404;
    private static final int MAX_COMMAND_LENGTH = 1_000;

    private final SessionManager sessionManager;
    private final UserManager userManager;

    /**
     * Written by onConnect and removed by close, while onMessage and closeAll read it, possibly
     * from different threads, hence the concurrent map.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public void configure(WsConfig ws) {
        ws.onConnect(ctx -> {
            String serverName = ctx.pathParam("name");
            // The ticket has to belong to the server in the path; a ticket issued for another
            // server is handled like a missing one.
            SessionManager.ConsoleTicket ticket = this.sessionManager.redeemConsoleTicket(ctx.queryParam("ticket"))
                    .filter(t -> t.serverName().equals(serverName)).orElse(null);
            // The user is looked up again and the console permission is checked at connect time,
            // so a permission removed after the ticket was issued still refuses the socket.
            User user = ticket == null ? null : this.userManager.getUser(ticket.username())
                    .filter(u -> u.hasPermission(Permission.SEE_SERVER_CONSOLE)).orElse(null);
            if (user == null) {
                ctx.closeSession(CLOSE_UNAUTHORIZED, "Invalid or expired ticket");
                return;
            }
            Connection connection = new Connection(ctx, user.getUsername(), serverName,
                    user.hasPermission(Permission.EXECUTE_ON_SERVER));
            // sendLine and sendError synchronize on this same object, so a live line arriving from
            // the subscription waits until the history frame has been sent and never reaches the
            // client before it.
            synchronized (connection) {
                // subscribe first so no line escapes the gap between history and live stream
                Optional<AutoCloseable> subscription = Api.moduleApi().subscribeConsole(serverName, connection::sendLine);
                // An empty result means the server could not be subscribed to; the connection is
                // never put into the map, so its messages are ignored later.
                if (subscription.isEmpty()) {
                    ctx.closeSession(CLOSE_NOT_FOUND, "Server not found");
                    return;
                }
                connection.subscription = subscription.get();
                // Registered only after the subscription is set, so close always finds something
                // to unsubscribe.
                this.connections.put(ctx.sessionId(), connection);
                JsonArray history = new JsonArray();
                for (String line : Api.moduleApi().getServerConsole(serverName)) {
                    history.add(line);
                }
                JsonObject json = new JsonObject();
                json.addProperty("type", "history");
                json.addProperty("can_execute", connection.canExecute);
                json.add("lines", history);
                ctx.send(json.toString());
            }
            // Only reached on success, because both failure paths return early; pings keep an idle
            // console connection open.
            ctx.enableAutomaticPings(15, TimeUnit.SECONDS);
        });
        ws.onMessage(ctx -> {
            // Sessions refused at connect have no entry, so their messages are dropped silently.
            Connection connection = this.connections.get(ctx.sessionId());
            if (connection == null) {
                return;
            }
            try {
                // A non-object message, a missing "command" field or a non-string value throws one
                // of the exceptions caught below, and each is answered with "Invalid message".
                JsonObject message = JsonParser.parseString(ctx.message()).getAsJsonObject();
                // Messages of any other type are ignored without an answer.
                if (!message.has("type") || !"command".equals(message.get("type").getAsString())) {
                    return;
                }
                if (!connection.canExecute) {
                    connection.sendError("Missing permission EXECUTE_ON_SERVER");
                    return;
                }
                // Surrounding whitespace is stripped before the length check, so "   " counts as
                // empty and is rejected.
                String command = message.get("command").getAsString().strip();
                if (command.isEmpty() || command.length() > MAX_COMMAND_LENGTH) {
                    connection.sendError("Commands need between 1 and " + MAX_COMMAND_LENGTH + " characters");
                    return;
                }
                if (!Api.moduleApi().execute(connection.serverName, command)) {
                    connection.sendError("The server is not available");
                    return;
                }
                Console.info("[RestModule] %s executed '%s' on %s", connection.username, command, connection.serverName);
            } catch (JsonParseException | IllegalStateException | NullPointerException | UnsupportedOperationException exception) {
                connection.sendError("Invalid message");
            }
        });
        // Close and error share one path; the second call finds no entry because remove already
        // took it, so a socket that errors and then closes is unsubscribed once.
        ws.onClose(ctx -> this.close(ctx.sessionId()));
        ws.onError(ctx -> this.close(ctx.sessionId()));
    }

    /**
     * Iterating the key set while close removes entries is allowed for a ConcurrentHashMap. This
     * unsubscribes every connection but does not close the sockets themselves.
     */
    public void closeAll() {
        this.connections.keySet().forEach(this::close);
    }

    private void close(String sessionId) {
        Connection connection = this.connections.remove(sessionId);
        if (connection != null && connection.subscription != null) {
            try {
                connection.subscription.close();
            } catch (Exception exception) {
                // unsubscribing a closed session.
            }
        }
    }

    /**
     * Per-socket state. The two send methods are synchronized, so frames from the console thread
     * and from the message handler do not interleave on one session.
     */
    private static final class Connection {

        private final WsContext ctx;
        private final String username;
        private final String serverName;
        private final boolean canExecute;
        /**
         * Not final, because the subscription can only be created after the connection exists,
         * since it needs connection::sendLine as its callback.
         */
        private AutoCloseable subscription;

        private Connection(WsContext ctx, String username, String serverName, boolean canExecute) {
            this.ctx = ctx;
            this.username = username;
            this.serverName = serverName;
            this.canExecute = canExecute;
        }

        private synchronized void sendLine(String line) {
            JsonObject json = new JsonObject();
            json.addProperty("type", "line");
            json.addProperty("line", line);
            send(json);
        }

        private synchronized void sendError(String message) {
            JsonObject json = new JsonObject();
            json.addProperty("type", "error");
            json.addProperty("message", message);
            send(json);
        }

        private void send(JsonObject json) {
            // A console line can arrive after the client left but before close unsubscribed; those
            // frames are skipped instead of sent on a closed session.
            if (this.ctx.session.isOpen()) {
                this.ctx.send(json.toString());
            }
        }
    }
}
