/*
 * Serves the panel's general system endpoints: the overview, server stats, the permission names,
 * maintenance mode, the message of the day with a render preview, and module management. Each
 * handler first authenticates through Api, then forwards to Api.moduleApi() and writes the JSON it
 * returns. Changing actions are written to the audit log through Api.audit after the module API
 * call. Overview, stats, permissions and the maintenance GET only call Api.user, while the
 * remaining routes also name a Permission through Api.require.
 */
package de.tordalor.restmodule.web.routes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.tordalor.core.api.module.ModuleApiResult;
import de.tordalor.restmodule.RestModule;
import de.tordalor.restmodule.user.Permission;
import de.tordalor.restmodule.web.Api;
import de.tordalor.restmodule.web.ApiException;
import de.tordalor.restmodule.web.JsonBody;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;

/**
 * Overview, stats, permission list, maintenance, MOTD and module routes. Permissions are checked by hand in each
 * handler.
 */
public class SystemRoutes {

    /** Upper bound for the {@code limit} query parameter of the stats route. */
    private static final int MAX_STATS = 1440;

    /**
     * Must run inside a Javalin ApiBuilder routing block, because the static ApiBuilder calls
     * attach routes relative to the enclosing path.
     */
    public void register() {
        ApiBuilder.get("overview", ctx -> {
            Api.user(ctx);
            ctx.json(Api.moduleApi().getOverview());
        });
        ApiBuilder.get("stats", ctx -> {
            Api.user(ctx);
            // With no limit parameter 100 entries are asked for; otherwise parseLimit must accept
            // it, so "?limit=0", "?limit=1441" and "?limit=abc" all fail with the same bad
            // request.
            int limit = ctx.queryParam("limit") == null ? 100 : parseLimit(ctx.queryParam("limit"));
            ctx.json(Api.moduleApi().getServerStats(limit));
        });
        ApiBuilder.get("permissions", ctx -> {
            Api.user(ctx);
            JsonArray array = new JsonArray();
            // Lists the constant names in enum declaration order, which are the same names that
            // the user routes parse back into permissions.
            for (Permission permission : Permission.values()) {
                array.add(permission.name());
            }
            ctx.json(array);
        });

        // Maintenance
        ApiBuilder.path("maintenance", () -> {
            ApiBuilder.get(ctx -> {
                Api.user(ctx);
                ctx.json(maintenanceJson());
            });
            ApiBuilder.put(ctx -> {
                Api.require(ctx, Permission.MANAGE_MAINTENANCE);
                // The body field is mandatory, so a PUT without "enabled" fails before maintenance
                // is touched.
                boolean enabled = JsonBody.of(ctx).requireBoolean("enabled");
                Api.moduleApi().setMaintenance(enabled);
                Api.audit(ctx, enabled ? "enabled the maintenance mode" : "disabled the maintenance mode");
                // Answers with the state read back from the module API after the change, not the
                // requested value.
                ctx.json(maintenanceJson());
            });
        });

        // Message of the day
        ApiBuilder.path("motd", () -> {
            ApiBuilder.get(ctx -> {
                Api.require(ctx, Permission.MANAGE_MAINTENANCE);
                ctx.json(Api.moduleApi().getMotd());
            });
            ApiBuilder.put(ctx -> {
                Api.require(ctx, Permission.MANAGE_MAINTENANCE);
                JsonBody body = JsonBody.of(ctx);
                String motd = body.optionalString("motd");
                String maintenanceMotd = body.optionalString("maintenance_motd");
                // At least one of the two texts must be present; a request with only one of them
                // passes the other on as null.
                if (motd == null && maintenanceMotd == null) {
                    throw ApiException.badRequest("Nothing to change");
                }
                ModuleApiResult result = Api.moduleApi().setMotd(motd, maintenanceMotd);
                // On failure the module API result is returned as is and the audit entry is
                // skipped.
                if (!result.isSuccess()) {
                    Api.respond(ctx, result);
                    return;
                }
                Api.audit(ctx, "changed the MOTD");
                ctx.json(Api.moduleApi().getMotd());
            });
            ApiBuilder.post("preview", ctx -> {
                Api.require(ctx, Permission.MANAGE_MAINTENANCE);
                String text = JsonBody.of(ctx).requireString("text");
                // A text of 1001 characters is rejected before it reaches the renderer.
                if (text.length() > 1000) {
                    throw ApiException.badRequest("The text may have at most 1000 characters");
                }
                JsonObject response = new JsonObject();
                // The rendered text is parsed as JSON so the component is embedded as a JSON
                // element rather than as an escaped string.
                response.add("component", JsonParser.parseString(Api.moduleApi().renderText(text)));
                ctx.json(response);
            });
        });

        // Modules
        ApiBuilder.path("modules", () -> {
            ApiBuilder.get(ctx -> {
                Api.require(ctx, Permission.MANAGE_MODULES);
                JsonObject response = Api.moduleApi().getModules();
                // Adds this module's own name under "self", the same name that disableModule
                // refuses to act on.
                response.addProperty("self", RestModule.getInstance().getModuleInfo().getName());
                ctx.json(response);
            });
            ApiBuilder.post("load", ctx -> {
                Api.require(ctx, Permission.MANAGE_MODULES);
                String file = JsonBody.of(ctx).requireString("file");
                Api.respond(ctx, Api.moduleApi().loadModule(file));
                Api.audit(ctx, "loaded the module file %s", file);
            });
            ApiBuilder.post("{name}/reload", ctx -> {
                Api.require(ctx, Permission.MANAGE_MODULES);
                String name = ctx.pathParam("name");
                Api.respond(ctx, Api.moduleApi().reloadModule(name));
                Api.audit(ctx, "reloaded the module %s", name);
            });
            ApiBuilder.post("{name}/disable", this::disableModule);
        });
    }

    private void disableModule(Context ctx) {
        Api.require(ctx, Permission.MANAGE_MODULES);
        String name = ctx.pathParam("name");
        // Compares the path name with this module's own name so the REST module cannot switch off
        // the API that is serving the request.
        if (name.equals(RestModule.getInstance().getModuleInfo().getName())) {
            throw ApiException.conflict("The RestModule cannot disable itself, use the cloud console instead");
        }
        Api.respond(ctx, Api.moduleApi().disableModule(name));
        Api.audit(ctx, "disabled the module %s", name);
    }

    private static JsonObject maintenanceJson() {
        JsonObject json = new JsonObject();
        json.addProperty("enabled", Api.moduleApi().isMaintenance());
        return json;
    }

    /**
     * Deliberately throws NumberFormatException for out-of-range values so that both parse errors
     * and range errors share one catch and one message; the accepted range is 1 to MAX_STATS
     * inclusive.
     */
    private static int parseLimit(String value) {
        try {
            int limit = Integer.parseInt(value);
            if (limit < 1 || limit > MAX_STATS) {
                throw new NumberFormatException();
            }
            return limit;
        } catch (NumberFormatException exception) {
            throw ApiException.badRequest("The limit must be between 1 and " + MAX_STATS);
        }
    }
}
