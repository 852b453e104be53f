/*
 * Lists wrappers, registers a new wrapper by address with an optional UUID key, and stops a
 * wrapper by name, each through the module API. Listing needs SEE_WRAPPERS, while registering and
 * stopping need MANAGE_WRAPPERS and are written to the audit log.
 */
package de.tordalor.restmodule.web.routes;

import de.tordalor.core.api.module.ModuleApiResult;
import de.tordalor.restmodule.user.Permission;
import de.tordalor.restmodule.web.Api;
import de.tordalor.restmodule.web.ApiException;
import de.tordalor.restmodule.web.JsonBody;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;

import java.util.UUID;

/** Wrapper routes - listing, registering and stopping wrappers. */
public class WrapperRoutes {

    public void register() {
        ApiBuilder.path("wrappers", () -> {
            ApiBuilder.get(ctx -> {
                Api.require(ctx, Permission.SEE_WRAPPERS);
                ctx.json(Api.moduleApi().getWrappers());
            });
            ApiBuilder.post(ctx -> {
                Api.require(ctx, Permission.MANAGE_WRAPPERS);
                JsonBody body = JsonBody.of(ctx);
                String address = body.requireString("address");
                String keyText = body.optionalString("key");
                UUID key = null;
                // A missing or blank key leaves key null; any other value is stripped and must
                // parse as a UUID or the request is rejected.
                if (keyText != null && !keyText.isBlank()) {
                    try {
                        key = UUID.fromString(keyText.strip());
                    } catch (IllegalArgumentException exception) {
                        throw ApiException.badRequest("The key must be a UUID");
                    }
                }
                ModuleApiResult result = Api.moduleApi().addWrapper(address, key);
                // The 201 status is set before Api.respond writes the result, and only when
                // registration succeeded.
                if (result.isSuccess()) {
                    ctx.status(201);
                }
                Api.respond(ctx, result);
                Api.audit(ctx, "registered a wrapper for %s", address);
            });
            ApiBuilder.post("{name}/stop", ctx -> {
                Api.require(ctx, Permission.MANAGE_WRAPPERS);
                String name = ctx.pathParam("name");
                Api.respond(ctx, Api.moduleApi().stopWrapper(name));
                Api.audit(ctx, "stopped the wrapper %s", name);
            });
        });
    }
}
