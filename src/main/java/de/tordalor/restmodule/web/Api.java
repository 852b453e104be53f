/*
 * Static helpers shared by the route classes. token reads the bearer token; user and require
 * resolve it through the session manager and check permissions; respond, ok and status build the
 * JSON answers. Each failure is thrown as an ApiException for the server's handler to answer.
 */
package de.tordalor.restmodule.web;

import com.google.gson.JsonObject;

import de.tordalor.core.api.module.ModuleApi;
import de.tordalor.core.api.module.ModuleApiResult;
import de.tordalor.core.console.Console;
import de.tordalor.restmodule.RestModule;
import de.tordalor.restmodule.user.Permission;
import de.tordalor.restmodule.user.User;

import io.javalin.http.Context;

import java.util.Arrays;
import java.util.List;

/** What every route shares: the logged-in user, permission checks, the cloud's module API and the answers. */
public final class Api {

    private static final String BEARER = "Bearer ";

    private Api() {}

    public static String token(Context ctx) {
        String header = ctx.header("Authorization");
        // The prefix is case-sensitive and must include the space: "Bearer  abc " gives "abc", and
        // any other header gives null.
        return header != null && header.startsWith(BEARER) ? header.substring(BEARER.length()).strip() : null;
    }

    public static User user(Context ctx) {
        return RestModule.getInstance().getSessionManager().authenticate(token(ctx))
                .orElseThrow(() -> ApiException.unauthorized("Not logged in or the session has expired"));
    }

    /** The logged-in user, if they have every one of the permissions. */
    public static User require(Context ctx, Permission... permissions) {
        User user = user(ctx);
        // All missing permissions are gathered before failing, so lacking START_SERVER and
        // STOP_SERVER gives "Missing permission START_SERVER, STOP_SERVER". With no permissions
        // passed, this only checks the login.
        List<String> missing = Arrays.stream(permissions)
                .filter(permission -> !user.hasPermission(permission)).map(Permission::name).toList();
        if (!missing.isEmpty()) {
            throw ApiException.forbidden("Missing permission " + String.join(", ", missing));
        }
        return user;
    }

    public static ModuleApi moduleApi() {
        return RestModule.getInstance().getModuleApi();
    }

    public static void respond(Context ctx, ModuleApiResult result) {
        if (!result.isSuccess()) {
            // A failed result becomes a 404 when notFound is set, and a 400 otherwise.
            throw result.notFound() ? ApiException.notFound(result.message()) : ApiException.badRequest(result.message());
        }
        JsonObject json = status("success", result.message());
        // The data key is left out when the result carries no data.
        if (result.data() != null) {
            json.add("data", result.data());
        }
        ctx.json(json);
    }

    public static void ok(Context ctx) {
        ctx.json(status("success", "OK"));
    }

    public static JsonObject status(String status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("message", message);
        return json;
    }

    /** Writes a change to the cloud console as "[RestModule] <username> <text>". */
    public static void audit(Context ctx, String format, Object... args) {
        // Authenticates again through user, so it throws a 401 if the session has ended.
        Console.info("[RestModule] %s %s", user(ctx).getUsername(), String.format(format, args));
    }
}
