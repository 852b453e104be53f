/*
 * Tests of the rules the routes rely on: login throttling, session and ticket expiry, permission
 * granting, config migration, body validation and size limits. Most go through HTTP with the
 * CloudTest helpers. Two reach into the running module through RestModule.getInstance(): one
 * builds its own SessionManager with very short lifetimes, and the other reads stored users after
 * a restart.
 */
package de.tordalor.restmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordalor.restmodule.auth.SessionManager;
import de.tordalor.restmodule.user.Permission;
import de.tordalor.restmodule.user.User;
import de.tordalor.restmodule.user.UserManager;

import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules that the routes rest on. */
class RulesTest extends CloudTest {

    @Test
    void failedLoginsAreCountedPerNameAndASuccessfulLoginResetsThem() throws Exception {
        // bob exists so that a successful login under another name can be shown not to reset
        // admin's count. Trace: four failures, then a success resets admin to zero; five more
        // failures bring admin to five; bob's login leaves that count alone, so admin's correct
        // password now gets 429.
        this.user("bob", "[]");
        for (int i = 0; i < 4; i++) {
            this.call(401, null, "POST", "/auth/login", "{'username':'admin','password':'wrong'}");
        }
        this.login("admin", this.adminPassword);
        for (int i = 0; i < 5; i++) {
            this.call(401, null, "POST", "/auth/login", "{'username':'admin','password':'wrong'}");
        }
        this.login("bob", "password1");
        this.call(429, null, "POST", "/auth/login", "{'username':'admin','password':'" + this.adminPassword + "'}");
    }

    @Test
    void sessionsAndConsoleTicketsExpireAndTicketsWorkOnce() throws Exception {
        UserManager userManager = RestModule.getInstance().getUserManager();
        User admin = userManager.getUser("admin").orElseThrow();
        // A separate SessionManager with 300 ms lifetimes, so expiry can be tested without waiting
        // an hour.
        SessionManager sessions = new SessionManager(userManager, Duration.ofMillis(300), Duration.ofMillis(300));
        String token = sessions.createSession(admin).getToken();
        String ticket = sessions.createConsoleTicket(admin, "lobby-1").ticket();
        String lateTicket = sessions.createConsoleTicket(admin, "lobby-1").ticket();
        assertTrue(sessions.authenticate(token).isPresent());
        // A ticket can be redeemed once; the second redeem is empty.
        assertTrue(sessions.redeemConsoleTicket(ticket).isPresent());
        assertTrue(sessions.redeemConsoleTicket(ticket).isEmpty());
        // The 400 ms sleep outlasts both 300 ms lifetimes, so a ticket that was never used and the
        // session token have both expired.
        Thread.sleep(400);
        assertTrue(sessions.redeemConsoleTicket(lateTicket).isEmpty());
        assertTrue(sessions.authenticate(token).isEmpty());
        sessions.shutdown();
    }

    @Test
    void onlyPermissionsTheActorHoldsCanBeGrantedOrRevoked() throws Exception {
        String lead = this.user("lead", "['CREATE_USER','CHANGE_USER_PERMISSIONS','MANAGE_MODULES']");
        String creator = this.user("creator", "['CREATE_USER']");
        // The test expects 403 even though creator holds CREATE_USER; lead, which also holds
        // CHANGE_USER_PERMISSIONS, is refused only because SEE_PLAYERS is not among its own
        // permissions.
        this.call(403, creator, "POST", "/users", "{'username':'first','password':'password1','permissions':['CREATE_USER']}");
        this.call(403, lead, "POST", "/users", "{'username':'second','password':'password1','permissions':['SEE_PLAYERS']}");
        this.admin(201, "POST", "/users", "{'username':'third','password':'password1','permissions':['SEE_PLAYERS','MANAGE_MODULES']}");
        // Removing MANAGE_MODULES, which lead holds, is allowed; an empty list would also remove
        // SEE_PLAYERS, which lead lacks, and is refused with 403.
        this.call(200, lead, "PUT", "/users/third/permissions", "{'permissions':['SEE_PLAYERS']}");
        this.call(403, lead, "PUT", "/users/third/permissions", "{'permissions':[]}");
        // An unknown permission name makes the whole request 400, and changing one's own
        // permissions gives 409.
        this.call(400, lead, "PUT", "/users/third/permissions", "{'permissions':['SEE_PLAYERS','NOPE']}");
        this.call(409, lead, "PUT", "/users/lead/permissions", "{'permissions':['CREATE_USER']}");
    }

    @Test
    void oldConfigsGrantTheNewPermissionsOnlyToFullAdministrators() throws Exception {
        // old gets the ten permissions listed here as an earlier complete set; partial gets a
        // single one.
        this.user("old", "['CREATE_USER','DELETE_USER','CHANGE_USER_PERMISSIONS','SEE_ALL_SERVERS','SEE_ALL_USERS',"
                + "'SEE_ALL_GROUPS','START_SERVER','STOP_SERVER','EXECUTE_ON_SERVER','SEE_SERVER_CONSOLE']");
        this.user("partial", "['SEE_ALL_SERVERS']");
        this.cloud.input("stop");
        // The file is edited while no module runs. The lazy (?s) pattern removes the
        // pretty-printed "knownPermissions": [ ... ], entry, so the config looks as if it had been
        // written before that field existed.
        Files.writeString(this.config, Files.readString(this.config).replaceAll("(?s)\"knownPermissions\": \\[.*?],", ""));
        this.restart();
        UserManager userManager = RestModule.getInstance().getUserManager();
        // After the restart, a user that held every permission of the older set has every current
        // permission, partial keeps its single one, and the config again lists the new names.
        assertEquals(Permission.values().length, userManager.getUser("old").orElseThrow().getPermissions().size());
        assertEquals(1, userManager.getUser("partial").orElseThrow().getPermissions().size());
        assertTrue(Files.readString(this.config).contains("MANAGE_WRAPPERS"));
    }

    @Test
    void bodiesThatAreNotObjectsOrHaveWrongFieldsAreRejected() throws Exception {
        // The body must be a JSON object: an array, broken JSON and an empty body each give 400,
        // and the empty-body error names username.
        this.call(400, null, "POST", "/auth/login", "['admin']");
        this.call(400, null, "POST", "/auth/login", "{broken");
        assertTrue(this.call(400, null, "POST", "/auth/login", "").toString().contains("username"));
        // Type mismatches give 400 and name the field: a fractional memory, a string for a
        // boolean, a number in the permission list.
        assertTrue(this.admin(400, "POST", "/groups", "{'name':'g','type':'SERVER','memory':1.5,'server_jar':'paper.jar'}")
                .toString().contains("memory"));
        this.admin(400, "PUT", "/maintenance", "{'enabled':'yes'}");
        this.admin(400, "PUT", "/users/admin/permissions", "{'permissions':[1]}");
    }

    @Test
    void routesCheckTheirLimits() throws Exception {
        this.startServer();
        // Each of these must give 400: a stats limit of 0 or 1441, 51 servers, a 1001-character
        // command, and a 257-character message.
        this.admin(400, "GET", "/stats?limit=0", null);
        this.admin(400, "GET", "/stats?limit=1441", null);
        this.admin(400, "POST", "/groups/lobby/start", "{'amount':51}");
        this.admin(400, "POST", "/servers/lobby-1/command", "{'command':'" + "x".repeat(1001) + "'}");
        // The UUID is random and no such player is online, so the expected 400 shows that the
        // length check runs before the player lookup, which would otherwise answer 404.
        this.admin(400, "POST", "/players/" + UUID.randomUUID() + "/message", "{'message':'" + "x".repeat(257) + "'}");
    }
}
