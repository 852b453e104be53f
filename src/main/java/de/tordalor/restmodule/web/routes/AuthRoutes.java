/*
 * Serves the token login API under the auth path. login checks the rate limiter for the client IP
 * and username, verifies the password, then asks SessionManager for a session and returns its
 * token with the user JSON. logout and password change work on the caller resolved by Api.user.
 * Password change keeps the current token and invalidates the user's other sessions. register has
 * to run while Javalin is collecting routes, since ApiBuilder calls only attach to a router in
 * that phase.
 */
package de.tordalor.restmodule.web.routes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.tordalor.core.console.Console;
import de.tordalor.restmodule.auth.LoginRateLimiter;
import de.tordalor.restmodule.auth.SessionManager;
import de.tordalor.restmodule.user.Encryption;
import de.tordalor.restmodule.user.User;
import de.tordalor.restmodule.user.UserManager;
import de.tordalor.restmodule.web.Api;
import de.tordalor.restmodule.web.ApiException;
import de.tordalor.restmodule.web.JsonBody;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;

import lombok.RequiredArgsConstructor;

/**
 * The token based login: POST /auth/login returns a session token, GET /auth/me returns the own
 * account, POST /auth/password changes the own password.
 */
@RequiredArgsConstructor
public class AuthRoutes {

    private final UserManager userManager;
    private final SessionManager sessionManager;
    private final LoginRateLimiter rateLimiter;

    public void register() {
        ApiBuilder.path("auth", () -> {
            ApiBuilder.post("login", this::login);
            ApiBuilder.post("logout", this::logout);
            ApiBuilder.get("me", ctx -> ctx.json(userJson(Api.user(ctx))));
            ApiBuilder.post("password", this::changePassword);
        });
    }

    private void login(Context ctx) {
        JsonBody body = JsonBody.of(ctx);
        String username = body.requireString("username");
        String password = body.requireString("password");
        // The block check runs before any user lookup or password check, so a blocked client costs
        // no hashing. The window is given in seconds and divided by 60 in integer math: 900 gives
        // "15 minutes", 90 gives "1 minutes".
        if (this.rateLimiter.isBlocked(ctx.ip(), username)) {
            throw ApiException.tooManyRequests("Too many failed logins, try again in " + this.rateLimiter.getWindowSeconds() / 60 + " minutes");
        }
        User user = this.userManager.getUser(username).orElse(null);
        if (user == null) {
            Encryption.hash(password, Encryption.generateSalt(), Encryption.HashAlgorithm.CURRENT); // burn the same amount of time an existing account would take
        }
        // An unknown user and a wrong password give the same 401 and both count as a failure, so
        // the response does not tell which usernames exist.
        if (user == null || !user.checkPassword(password)) {
            this.rateLimiter.recordFailure(ctx.ip(), username);
            throw ApiException.unauthorized("Wrong username or password");
        }
        // A successful login clears the failure count for this IP and username pair, so earlier
        // typos do not carry over to the next block decision.
        this.rateLimiter.reset(ctx.ip(), username);
        SessionManager.Session session = this.sessionManager.createSession(user);
        JsonObject json = new JsonObject();
        json.addProperty("token", session.getToken());
        json.addProperty("expires_at", session.getExpiresAt());
        json.add("user", userJson(user));
        ctx.json(json);
    }

    private void logout(Context ctx) {
        Api.user(ctx); // only logged in tokens can be invalidated
        this.sessionManager.invalidate(Api.token(ctx));
        Api.ok(ctx);
    }

    private void changePassword(Context ctx) {
        User user = Api.user(ctx);
        JsonBody body = JsonBody.of(ctx);
        String currentPassword = body.requireString("current_password");
        String newPassword = body.requireString("new_password");
        // The length rule is checked before the current password, so a short new password fails
        // with 400 even if the current password is wrong. length() counts UTF-16 units.
        if (newPassword.length() < 8) {
            throw ApiException.badRequest("The new password needs at least 8 characters");
        }
        // The argument order is new password first, then current; false means the current password
        // did not match and nothing changed.
        if (!user.changePassword(newPassword, currentPassword)) {
            throw ApiException.badRequest("The current password is wrong");
        }
        this.sessionManager.invalidateAll(user.getUsername(), Api.token(ctx)); // force a new login everywhere else
        this.userManager.passwordChanged(user);
        Console.info("[RestModule] %s changed their password", user.getUsername());
        Api.ok(ctx);
    }

    /**
     * Shared by login and GET /auth/me, so both return the same shape: {"username": ...,
     * "permissions": [names]}.
     */
    static JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("username", user.getUsername());
        JsonArray permissions = new JsonArray();
        user.getPermissionNames().forEach(permissions::add);
        json.add("permissions", permissions);
        return json;
    }
}
