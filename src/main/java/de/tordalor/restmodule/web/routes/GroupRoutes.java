/*
 * Registers the server group endpoints plus two lookup lists used when creating groups. Every
 * handler checks a permission first and then calls the module API. Results go out through
 * Api.respond, or through ApiException on validation errors. Changes are written to the audit log
 * after responding. findGroup is the shared lookup that turns an unknown name into a 404, and
 * start uses it to read the group's static flag and its running servers.
 */
package de.tordalor.restmodule.web.routes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.tordalor.core.api.module.ModuleApiResult;
import de.tordalor.restmodule.user.Permission;
import de.tordalor.restmodule.web.Api;
import de.tordalor.restmodule.web.ApiException;
import de.tordalor.restmodule.web.JsonBody;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;

/**
 * Server groups: GET/POST /groups, GET/PATCH/DELETE /groups/{name}, POST /groups/{name}/start,
 * POST /groups/{name}/sync-template, plus GET /server-jars and GET /java-runtimes for creating
 * groups.
 */
public class GroupRoutes {

    /**
     * Upper bound for the amount of one start request; the default is 1.
     */
    private static final int MAX_START_AMOUNT = 50;

    public void register() {
        // These two lists are registered outside the groups path, at whatever level register is
        // called. They need MANAGE_GROUPS because they only feed group creation.
        ApiBuilder.get("server-jars", ctx -> {
            Api.require(ctx, Permission.MANAGE_GROUPS);
            ctx.json(Api.moduleApi().getServerJars());
        });
        ApiBuilder.get("java-runtimes", ctx -> {
            Api.require(ctx, Permission.MANAGE_GROUPS);
            ctx.json(Api.moduleApi().getJavaRuntimes());
        });
        ApiBuilder.path("groups", () -> {
            ApiBuilder.get(ctx -> {
                Api.require(ctx, Permission.SEE_ALL_GROUPS);
                // The same lookup findGroup uses, but with null in place of a group name.
                ctx.json(Api.moduleApi().getServerGroupsInfos(null));
            });
            ApiBuilder.post(this::create);
            ApiBuilder.path("{name}", () -> {
                ApiBuilder.get(ctx -> {
                    Api.require(ctx, Permission.SEE_ALL_GROUPS);
                    // findGroup throws a 404 for an unknown name, so the handler never sees an
                    // empty result.
                    ctx.json(findGroup(ctx.pathParam("name")));
                });
                ApiBuilder.patch(this::edit);
                ApiBuilder.delete(ctx -> {
                    Api.require(ctx, Permission.MANAGE_GROUPS);
                    String name = ctx.pathParam("name");
                    // The audit entry is written after responding, whatever the result reports.
                    Api.respond(ctx, Api.moduleApi().deleteServerGroup(name));
                    Api.audit(ctx, "deleted the group %s", name);
                });
                ApiBuilder.post("start", this::start);
                ApiBuilder.post("sync-template", ctx -> {
                    Api.require(ctx, Permission.MANAGE_GROUPS);
                    String name = ctx.pathParam("name");
                    Api.respond(ctx, Api.moduleApi().syncServerGroupTemplate(name));
                    Api.audit(ctx, "synced the template of %s", name);
                });
            });
        });
    }

    private void create(Context ctx) {
        Api.require(ctx, Permission.MANAGE_GROUPS);
        JsonBody body = JsonBody.of(ctx);
        String name = body.requireString("name");
        // Boolean.TRUE.equals turns a missing or null flag into false; "fallback" below works the
        // same way.
        boolean staticServer = Boolean.TRUE.equals(body.optionalBoolean("static"));
        Integer minServers = body.optionalInt("min_servers");
        ModuleApiResult result = Api.moduleApi().createServerGroup(
                name,
                body.requireString("type"),
                body.requireInt("memory"),
                staticServer,
                body.optionalString("wrapper"),
                minServers == null ? 1 : minServers,
                Boolean.TRUE.equals(body.optionalBoolean("fallback")),
                body.requireString("server_jar"));
        Api.respond(ctx, result);
        // Unlike delete, creation is audited only when the module API reports success.
        if (result.isSuccess()) {
            Api.audit(ctx, "created the group %s", name);
        }
    }

    private void edit(Context ctx) {
        Api.require(ctx, Permission.MANAGE_GROUPS);
        String name = ctx.pathParam("name");
        JsonBody body = JsonBody.of(ctx);
        Integer memory = body.optionalInt("memory");
        Integer maxPlayers = body.optionalInt("max_players");
        Integer minServers = body.optionalInt("min_servers");
        Boolean fallback = body.optionalBoolean("fallback");
        Boolean removeOldLogs = body.optionalBoolean("remove_old_logs");
        String javaCommand = body.optionalString("java_command");
        // These are the fields editServerGroup handles; java_command goes through its own call, so
        // the two are tracked separately.
        boolean otherChanges = memory != null || maxPlayers != null || minServers != null
                || fallback != null || removeOldLogs != null;
        // A body with none of the six fields gets 400 and calls nothing.
        if (!otherChanges && javaCommand == null) {
            throw ApiException.badRequest("Nothing to change");
        }
        if (javaCommand != null) {
            ModuleApiResult runtimeResult = Api.moduleApi().setServerGroupJavaRuntime(name, javaCommand);
            // The runtime result becomes the response when it failed or was the only change.
            // {"java_command":"x"} makes one call, while {"java_command":"x","memory":2048} sets
            // the runtime, audits it, then falls through to editServerGroup.
            if (!runtimeResult.isSuccess() || !otherChanges) {
                Api.respond(ctx, runtimeResult);
                if (runtimeResult.isSuccess()) {
                    Api.audit(ctx, "set the Java runtime of %s to %s", name, javaCommand);
                }
                return;
            }
            Api.audit(ctx, "set the Java runtime of %s to %s", name, javaCommand);
        }
        // Fields missing from the body are passed as null.
        ModuleApiResult result = Api.moduleApi().editServerGroup(
                name, memory, maxPlayers, minServers, fallback, removeOldLogs);
        Api.respond(ctx, result);
        Api.audit(ctx, "edited the group %s", name);
    }

    private void start(Context ctx) {
        Api.require(ctx, Permission.START_SERVER);
        // The group is resolved before the body is read, so an unknown group gives 404 before the
        // amount is checked; group_name is the name the cloud reports.
        JsonObject group = findGroup(ctx.pathParam("name"));
        String name = group.get("group_name").getAsString();
        Integer amount = JsonBody.of(ctx).optionalInt("amount");
        // A missing amount means 1; 0 or 51 is rejected with 400.
        amount = amount == null ? 1 : amount;
        if (amount < 1 || amount > MAX_START_AMOUNT) {
            throw ApiException.badRequest("The amount must be between 1 and " + MAX_START_AMOUNT);
        }
        // A static group that already lists any server gets 409, whatever amount was asked for.
        if (group.get("group_static").getAsBoolean() && !group.getAsJsonArray("servers").isEmpty()) {
            throw ApiException.conflict("The static group " + name + " already has a running server");
        }
        // false from start becomes 409, and nothing is audited.
        if (!Api.moduleApi().start(name, amount)) {
            throw ApiException.conflict("Could not start servers of " + name);
        }
        Api.audit(ctx, "started %d server(s) of %s", amount, name);
        ctx.status(202).json(Api.status("accepted", "Starting " + amount + " server(s) of " + name));
    }

    /**
     * Package-private so other routes can use it. When the lookup returns several groups, the
     * first one is used; an empty result throws 404.
     */
    static JsonObject findGroup(String name) {
        JsonArray groups = Api.moduleApi().getServerGroupsInfos(name);
        if (groups.isEmpty()) {
            throw ApiException.notFound("Group " + name + " does not exist");
        }
        return groups.get(0).getAsJsonObject();
    }
}
