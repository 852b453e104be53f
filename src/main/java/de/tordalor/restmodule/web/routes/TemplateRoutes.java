/*
 * Exposes template management over HTTP: listing templates, listing, uploading, downloading and
 * deleting files inside a template, and creating folders. Every route needs the MANAGE_TEMPLATES
 * permission and passes the group and variant path parameters plus a "path" query parameter to the
 * module API. Writes and deletes are written to the audit log only when the module API reports
 * success. Downloads resolve a file-system path through the module API and stream that file back
 * as an attachment.
 */
package de.tordalor.restmodule.web.routes;

import de.tordalor.core.api.module.ModuleApiResult;
import de.tordalor.restmodule.user.Permission;
import de.tordalor.restmodule.web.Api;
import de.tordalor.restmodule.web.ApiException;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Template routes - listing, uploading, downloading and deleting template files and creating folders. */
public class TemplateRoutes {

    public void register() {
        ApiBuilder.path("templates", () -> {
            ApiBuilder.get(ctx -> {
                Api.require(ctx, Permission.MANAGE_TEMPLATES);
                ctx.json(Api.moduleApi().getTemplates());
            });
            // Routes below this point read the template through the group and variant helpers from
            // these two path segments.
            ApiBuilder.path("{group}/{variant}", () -> {
                ApiBuilder.get("files", ctx -> {
                    Api.require(ctx, Permission.MANAGE_TEMPLATES);
                    ModuleApiResult result = Api.moduleApi().listTemplateFiles(
                            group(ctx), variant(ctx), ctx.queryParam("path"));
                    if (result.isSuccess()) {
                        ctx.json(result.data());
                    } else {
                        Api.respond(ctx, result);
                    }
                });
                ApiBuilder.get("file", this::download);
                ApiBuilder.put("file", ctx -> {
                    Api.require(ctx, Permission.MANAGE_TEMPLATES);
                    String path = requirePath(ctx);
                    ModuleApiResult result = Api.moduleApi().writeTemplateFile(
                            group(ctx), variant(ctx), path, ctx.bodyInputStream());
                    Api.respond(ctx, result);
                    if (result.isSuccess()) {
                        Api.audit(ctx, "saved the template file %s/%s/%s", group(ctx), variant(ctx), path);
                    }
                });
                ApiBuilder.post("folder", ctx -> {
                    Api.require(ctx, Permission.MANAGE_TEMPLATES);
                    Api.respond(ctx, Api.moduleApi().createTemplateFolder(group(ctx), variant(ctx), requirePath(ctx)));
                });
                ApiBuilder.delete("file", ctx -> {
                    Api.require(ctx, Permission.MANAGE_TEMPLATES);
                    // Unlike the other file routes this does not use requirePath, so a missing or
                    // blank path is allowed; the audit entry then records "everything".
                    String path = ctx.queryParam("path");
                    ModuleApiResult result = Api.moduleApi().deleteTemplateFile(group(ctx), variant(ctx), path);
                    Api.respond(ctx, result);
                    if (result.isSuccess()) {
                        Api.audit(ctx, "deleted %s from the template %s/%s",
                                path == null || path.isBlank() ? "everything" : path, group(ctx), variant(ctx));
                    }
                });
            });
        });
    }

    /**
     * On success the result data holds a file-system path as a string; any failure or an empty
     * data value is answered with the module API result instead of a file.
     */
    private void download(Context ctx) throws IOException {
        Api.require(ctx, Permission.MANAGE_TEMPLATES);
        ModuleApiResult result = Api.moduleApi().templateFile(group(ctx), variant(ctx), requirePath(ctx));
        if (!result.isSuccess() || result.data() == null) {
            Api.respond(ctx, result);
            return;
        }
        Path file = Path.of(result.data().getAsString());
        // Double quotes are removed from the file name so it cannot end the quoted header value
        // early, e.g. a"b.txt is sent as ab.txt.
        ctx.header("Content-Disposition", "attachment; filename=\""
                + file.getFileName().toString().replace("\"", "") + "\"");
        ctx.header("Content-Length", String.valueOf(Files.size(file)));
        // The opened stream is handed to Javalin as the response body.
        ctx.contentType("application/octet-stream").result(Files.newInputStream(file));
    }

    private static String group(Context ctx) {
        return ctx.pathParam("group");
    }

    private static String variant(Context ctx) {
        return ctx.pathParam("variant");
    }

    /**
     * Both null and whitespace-only values count as missing, so "?path=%20" fails just like no
     * parameter.
     */
    private static String requirePath(Context ctx) {
        String path = ctx.queryParam("path");
        if (path == null || path.isBlank()) {
            throw ApiException.badRequest("The query parameter path is missing");
        }
        return path;
    }
}
