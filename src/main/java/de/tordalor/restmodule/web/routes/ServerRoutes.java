/*
 * Registers the server endpoints: listing, details, console access, commands and lifecycle
 * actions. Console output comes either as a snapshot over REST or live over the websocket, which
 * ConsoleSocket handles after this class issues a ticket through SessionManager. findServer and
 * findServerName resolve the {name} path part and turn unknown names into 404, so most handlers
 * fail on a bad name before reading the body.
 */
package de.tordalor.restmodule.web.routes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.tordalor.core.api.module.ModuleApiResult;
import de.tordalor.restmodule.auth.SessionManager;
import de.tordalor.restmodule.user.Permission;
import de.tordalor.restmodule.user.User;
import de.tordalor.restmodule.web.Api;
import de.tordalor.restmodule.web.ApiException;
import de.tordalor.restmodule.web.JsonBody;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;

import lombok.RequiredArgsConstructor;

/**
 * Servers: GET /servers, GET /servers/{name}, GET/POST /servers/{name}/console(/ticket),
 * POST /servers/{name}/command, /stop, /kill, /save-template and /restart.
 */
@RequiredArgsConstructor
public class ServerRoutes {

    /**
     * The same limit ConsoleSocket enforces for commands sent over the socket.
     */
    private static final int MAX_COMMAND_LENGTH = 1_000;

    private final SessionManager sessionManager;
    private final ConsoleSocket consoleSocket;

    public void register() {
        ApiBuilder.path("servers", () -> {
            ApiBuilder.get(ctx -> {
                Api.require(ctx, Permission.SEE_ALL_SERVERS);
                ctx.json(Api.moduleApi().getServerInfos(null));
            });
            ApiBuilder.path("{name}", () -> {
                ApiBuilder.get(ctx -> {
                    Api.require(ctx, Permission.SEE_ALL_SERVERS);
                    ctx.json(findServer(ctx.pathParam("name")));
                });
                ApiBuilder.get("console", this::console);
                ApiBuilder.post("console/ticket", this::consoleTicket);
                // The socket handlers live in ConsoleSocket, which checks the ticket from the
                // console/ticket route below.
                ApiBuilder.ws("console/ws", this.consoleSocket::configure);
                ApiBuilder.post("command", this::command);
                ApiBuilder.post("stop", this::stop);
                ApiBuilder.post("kill", ctx -> {
                    Api.require(ctx, Permission.STOP_SERVER);
                    String name = findServerName(ctx);
                    Api.respond(ctx, Api.moduleApi().kill(name));
                    Api.audit(ctx, "killed the server %s", name);
                });
                ApiBuilder.post("save-template", ctx -> {
                    Api.require(ctx, Permission.MANAGE_TEMPLATES);
                    String name = findServerName(ctx);
                    String variant = JsonBody.of(ctx).optionalString("variant");
                    // A missing or blank variant becomes "default", and others lose surrounding
                    // whitespace: " lobby " becomes "lobby".
                    variant = variant == null || variant.isBlank() ? "default" : variant.strip();
                    ModuleApiResult result = Api.moduleApi().saveServerToTemplate(name, variant);
                    Api.respond(ctx, result);
                    if (result.isSuccess()) {
                        Api.audit(ctx, "saved the server %s into the template variant %s", name, variant);
                    }
                });
                ApiBuilder.post("restart", ctx -> {
                    // A restart needs both permissions, since it stops and starts the server.
                    Api.require(ctx, Permission.STOP_SERVER, Permission.START_SERVER);
                    String name = findServerName(ctx);
                    Api.respond(ctx, Api.moduleApi().restart(name));
                    Api.audit(ctx, "restarted the server %s", name);
                });
            });
        });
    }

    /**
     * GET /servers/{name}/console: the lines of the server console.
     */
    private void console(Context ctx) {
        Api.require(ctx, Permission.SEE_SERVER_CONSOLE);
        // Resolving the name first gives 404 for an unknown server before the console is read.
        String name = findServerName(ctx);
        JsonArray lines = new JsonArray();
        for (String line : Api.moduleApi().getServerConsole(name)) {
            lines.add(line);
        }
        JsonObject json = new JsonObject();
        json.add("lines", lines);
        ctx.json(json);
    }

    /**
     * POST /servers/{name}/console/ticket: issues a short lived ticket for the console websocket.
     */
    private void consoleTicket(Context ctx) {
        // The user returned by require is the owner of the ticket; ConsoleSocket checks the
        // console permission again when the ticket is used.
        User user = Api.require(ctx, Permission.SEE_SERVER_CONSOLE);
        String name = findServerName(ctx);
        SessionManager.ConsoleTicket ticket = this.sessionManager.createConsoleTicket(user, name);
        JsonObject json = new JsonObject();
        json.addProperty("ticket", ticket.ticket());
        json.addProperty("expires_in", this.sessionManager.getTicketTimeoutSeconds());
        // The ticket travels in the query string, where ConsoleSocket reads it with
        // queryParam("ticket").
        json.addProperty("path", "/api/v2/servers/" + name + "/console/ws?ticket=" + ticket.ticket());
        ctx.json(json);
    }

    private void command(Context ctx) {
        Api.require(ctx, Permission.EXECUTE_ON_SERVER);
        // Checks run in order: permission, server lookup (404), body, length (400), online state
        // (409).
        JsonObject server = findServer(ctx.pathParam("name"));
        String command = JsonBody.of(ctx).requireString("command").strip();
        if (command.length() > MAX_COMMAND_LENGTH) {
            throw ApiException.badRequest("Commands can have at most " + MAX_COMMAND_LENGTH + " characters");
        }
        String name = server.get("server_name").getAsString();
        // Only the exact state string "online" lets the command through.
        if (!"online".equals(server.get("online_state").getAsString())) {
            throw ApiException.conflict("The server " + name + " is not online");
        }
        Api.moduleApi().execute(name, command);
        Api.audit(ctx, "executed '%s' on %s", command, name);
        Api.ok(ctx);
    }

    private void stop(Context ctx) {
        Api.require(ctx, Permission.STOP_SERVER);
        String name = findServerName(ctx);
        // false from stop is reported as a missing server.
        if (!Api.moduleApi().stop(name)) {
            throw ApiException.notFound("Server " + name + " does not exist");
        }
        Api.audit(ctx, "stopped the server %s", name);
        // 202 with a status body, instead of the result object the other actions send.
        ctx.status(202).json(Api.status("accepted", "Server " + name + " is stopping"));
    }

    /**
     * Resolves the {name} path parameter into the server name as the cloud reports it.
     */
    private String findServerName(Context ctx) {
        return findServer(ctx.pathParam("name")).get("server_name").getAsString();
    }

    /**
     * Returns the details of a single server, or a 404 error response.
     */
    static JsonObject findServer(String name) {
        // With a name given, the first match is returned, and an empty result becomes the 404.
        JsonArray servers = Api.moduleApi().getServerInfos(name);
        if (servers.isEmpty()) {
            throw ApiException.notFound("Server " + name + " does not exist");
        }
        return servers.get(0).getAsJsonObject();
    }
}
