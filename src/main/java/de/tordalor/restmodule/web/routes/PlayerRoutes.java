/*
 * Registers the player list and two per-player actions, kick and message, under the players path.
 * Each handler checks its permission, parses the UUID from the path, limits the message length and
 * then calls the module API, auditing after responding.
 */
package de.tordalor.restmodule.web.routes;

import de.tordalor.restmodule.user.Permission;
import de.tordalor.restmodule.web.Api;
import de.tordalor.restmodule.web.ApiException;
import de.tordalor.restmodule.web.JsonBody;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;

import java.util.UUID;

/**
 * Players: GET /players, POST /players/{uuid}/kick, POST /players/{uuid}/message.
 */
public class PlayerRoutes {

    /**
     * Counted in UTF-16 units by String.length().
     */
    private static final int MAX_MESSAGE_LENGTH = 256;

    public void register() {
        ApiBuilder.path("players", () -> {
            ApiBuilder.get(ctx -> {
                Api.require(ctx, Permission.SEE_PLAYERS);
                ctx.json(Api.moduleApi().getPlayers());
            });
            ApiBuilder.path("{uuid}", () -> {
                ApiBuilder.post("kick", ctx -> {
                    Api.require(ctx, Permission.MANAGE_PLAYERS);
                    UUID uuid = uuid(ctx);
                    // The kick message is optional; null passes checkLength and reaches kickPlayer
                    // as null.
                    String message = checkLength(JsonBody.of(ctx).optionalString("message"));
                    Api.respond(ctx, Api.moduleApi().kickPlayer(uuid, message));
                    Api.audit(ctx, "kicked the player %s", uuid);
                });
                ApiBuilder.post("message", ctx -> {
                    Api.require(ctx, Permission.MANAGE_PLAYERS);
                    UUID uuid = uuid(ctx);
                    // Here the message is required, so a missing one fails in requireString before
                    // the length check.
                    String message = checkLength(JsonBody.of(ctx).requireString("message"));
                    Api.respond(ctx, Api.moduleApi().messagePlayer(uuid, message));
                    Api.audit(ctx, "sent a message to the player %s", uuid);
                });
            });
        });
    }

    private static UUID uuid(Context ctx) {
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed value, which becomes
            // a 400 instead of a server error.
            return UUID.fromString(ctx.pathParam("uuid"));
        } catch (IllegalArgumentException exception) {
            throw ApiException.badRequest("Invalid player UUID");
        }
    }

    private static String checkLength(String message) {
        // null is allowed through; a 257 character message gets 400.
        if (message != null && message.length() > MAX_MESSAGE_LENGTH) {
            throw ApiException.badRequest("Messages can have at most " + MAX_MESSAGE_LENGTH + " characters");
        }
        return message;
    }
}
