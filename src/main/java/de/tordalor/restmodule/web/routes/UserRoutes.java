/*
 * Manages panel accounts over HTTP: listing users, creating them, deleting them and replacing
 * their permission sets. Each handler authenticates the acting user through Api.require, looks
 * users up in the UserManager and reuses AuthRoutes.userJson for responses. Permission changes
 * follow one rule shared by create and setPermissions: the actor may only grant or revoke
 * permissions they hold themselves. Deleting a user also ends that user's sessions through the
 * SessionManager.
 */
package de.tordalor.restmodule.web.routes;

import com.google.gson.JsonArray;

import de.tordalor.restmodule.auth.SessionManager;
import de.tordalor.restmodule.user.Permission;
import de.tordalor.restmodule.user.User;
import de.tordalor.restmodule.user.UserManager;
import de.tordalor.restmodule.web.Api;
import de.tordalor.restmodule.web.ApiException;
import de.tordalor.restmodule.web.JsonBody;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/** Panel account routes - listing, creating and deleting users and changing their permissions. */
@RequiredArgsConstructor
public class UserRoutes {

    /**
     * Both managers are injected through the constructor that Lombok generates for the final
     * fields.
     */
    private final UserManager userManager;
    private final SessionManager sessionManager;

    public void register() {
        ApiBuilder.path("users", () -> {
            ApiBuilder.get(ctx -> {
                Api.require(ctx, Permission.SEE_ALL_USERS);
                JsonArray array = new JsonArray();
                userManager.getUsers().forEach(user -> array.add(AuthRoutes.userJson(user)));
                ctx.json(array);
            });
            ApiBuilder.post(this::create);
            ApiBuilder.path("{username}", () -> {
                ApiBuilder.delete(this::deleteUser);
                ApiBuilder.put("permissions", this::setPermissions);
            });
        });
    }

    /**
     * All input checks and the permission checks run before createUser, so a rejected request
     * never leaves a half-made account behind.
     */
    private void create(Context ctx) {
        User actor = Api.require(ctx, Permission.CREATE_USER);
        JsonBody body = JsonBody.of(ctx);
        String username = body.requireString("username");
        String password = body.requireString("password");
        List<String> permissionNames = body.optionalStringList("permissions");

        if (!UserManager.USERNAME.matcher(username).matches()) {
            throw ApiException.badRequest("Usernames need 3 to 32 letters, numbers, '-' or '_'");
        }
        if (password.length() < 8) {
            throw ApiException.badRequest("Passwords need at least 8 characters");
        }

        // A missing permissions field is treated as an empty list, which creates the user without
        // setting any permissions.
        Set<Permission> permissions = parsePermissions(permissionNames == null ? List.of() : permissionNames);
        if (!permissions.isEmpty()) {
            // Giving a new user permissions additionally needs CHANGE_USER_PERMISSIONS, and the
            // actor must own every requested one.
            Api.require(ctx, Permission.CHANGE_USER_PERMISSIONS);
            checkCanGrant(actor, permissions);
        }

        // createUser yields an empty Optional for a taken name, which becomes a conflict.
        User user = userManager.createUser(username, password).orElseThrow(
                () -> ApiException.conflict("A user named " + username + " already exists"));
        if (!permissions.isEmpty()) {
            user.setPermissions(permissions);
        }
        Api.audit(ctx, "created the panel user %s", username);
        ctx.status(201).json(AuthRoutes.userJson(user));
    }

    private void deleteUser(Context ctx) {
        User actor = Api.require(ctx, Permission.DELETE_USER);
        User user = findUser(ctx);
        // An actor can delete any other user but never their own account, compared by username.
        if (user.getUsername().equals(actor.getUsername())) {
            throw ApiException.conflict("You cannot delete your own account");
        }
        userManager.deleteUser(user);
        // Sessions are ended after the account is removed so the deleted user cannot keep acting
        // with an existing login.
        sessionManager.invalidateAll(user.getUsername(), null);
        Api.audit(ctx, "deleted the panel user %s", user.getUsername());
        Api.ok(ctx);
    }

    private void setPermissions(Context ctx) {
        User actor = Api.require(ctx, Permission.CHANGE_USER_PERMISSIONS);
        User user = findUser(ctx);
        List<String> names = JsonBody.of(ctx).optionalStringList("permissions");
        // The field must be present, but an empty list is accepted and revokes all permissions.
        if (names == null) {
            throw ApiException.badRequest("The field 'permissions' is required");
        }
        Set<Permission> wanted = parsePermissions(names);

        // Only the permissions that actually change have to be owned by the actor.
        EnumSet<Permission> changed = EnumSet.noneOf(Permission.class);
        Set<Permission> current = user.getPermissions();
        // Builds the symmetric difference of wanted and current, e.g. current {DELETE_USER,
        // SEE_WRAPPERS} and wanted {SEE_WRAPPERS, MANAGE_TEMPLATES} give {DELETE_USER,
        // MANAGE_TEMPLATES}, so untouched permissions the actor lacks do not block the change.
        for (Permission permission : Permission.values()) {
            if (wanted.contains(permission) != current.contains(permission)) {
                changed.add(permission);
            }
        }
        checkCanGrant(actor, changed);

        // Stops actors from removing their own CHANGE_USER_PERMISSIONS, checked after the
        // ownership check and before anything is saved.
        if (user.getUsername().equals(actor.getUsername())
                && !wanted.contains(Permission.CHANGE_USER_PERMISSIONS)) {
            throw ApiException.conflict("You cannot remove your own permission to change permissions");
        }
        user.setPermissions(wanted);
        Api.audit(ctx, "set the permissions of %s to %s", user.getUsername(), wanted);
        ctx.json(AuthRoutes.userJson(user));
    }

    private User findUser(Context ctx) {
        String username = ctx.pathParam("username");
        return userManager.getUser(username).orElseThrow(
                () -> ApiException.notFound("User " + username + " does not exist"));
    }

    /** Fails unless the actor has every one of the given permissions. */
    private static void checkCanGrant(User actor, Set<Permission> permissions) {
        // Collects every missing permission so the error names all of them at once, not just the
        // first.
        List<Permission> notOwned = permissions.stream().filter(permission -> !actor.hasPermission(permission)).toList();
        if (!notOwned.isEmpty()) {
            throw ApiException.forbidden("You can only grant or revoke permissions you have yourself: "
                    + notOwned.stream().map(Permission::name).toList());
        }
    }

    /**
     * Duplicate names collapse into one entry of the EnumSet, and a single unknown name rejects
     * the whole request.
     */
    private static Set<Permission> parsePermissions(List<String> names) {
        EnumSet<Permission> permissions = EnumSet.noneOf(Permission.class);
        for (String name : names) {
            permissions.add(Permission.fromName(name)
                    .orElseThrow(() -> ApiException.badRequest("Unknown permission " + name)));
        }
        return permissions;
    }
}
