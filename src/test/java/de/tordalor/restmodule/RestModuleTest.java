/*
 * End-to-end tests of the REST module, each starting from the fresh cloud and logged-in admin that
 * CloudTest sets up. Most tests drive the API through call/admin and check status codes and JSON.
 * Some also read console output through input/OUTPUT or look at files in the temporary folder, and
 * one switches to HTTPS. The inner Socket listener connects to the live console WebSocket: it
 * queues incoming text frames and records the close code, and next() waits at most five seconds
 * per frame. Tests that need a server use startServer and then address it as lobby-1.
 */
package de.tordalor.restmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.tordalor.restmodule.user.Permission;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/** One test for each thing the module does, through the cloud that loads it. */
class RestModuleTest extends CloudTest {

    @Test
    void startWritesTheConfigAndTheAdminAndStopEndsEverything() throws Exception {
        // After the first start the module has filled in defaults next to host and port: 60-minute
        // sessions, 30-second console tickets, one knownPermissions entry per Permission constant,
        // and TLS off.
        JsonObject written = JsonParser.parseString(Files.readString(this.config)).getAsJsonObject();
        assertEquals(60, written.get("sessionTimeoutMinutes").getAsInt());
        assertEquals(30, written.get("consoleTicketSeconds").getAsInt());
        assertEquals(Permission.values().length, written.getAsJsonArray("knownPermissions").size());
        assertFalse(written.getAsJsonObject("tls").get("enabled").getAsBoolean());
        // The generated admin holds every permission.
        assertEquals(Permission.values().length,
                this.admin(200, "GET", "/auth/me", null).getAsJsonObject().getAsJsonArray("permissions").size());

        // After "stop" the port refuses connections and the module's console command is gone, so
        // "user create" falls through to "Unknown command".
        this.cloud.input("stop");
        assertThrows(ConnectException.class, () -> this.send(null, "GET", "/overview", null));
        assertTrue(this.input("user create").contains("Unknown command"));
        // A second start on the same folder finds the admin already stored: it prints no new
        // password, and the first password still works.
        assertFalse(this.restart().contains("password"));
        this.login("admin", this.adminPassword);
    }

    @Test
    void servesTheApiOverHttps() throws Exception {
        Path tls = Files.createDirectories(this.folder.resolve("modules/RestModule/tls"));
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                "-subj", "/CN=localhost", "-addext", "subjectAltName=IP:127.0.0.1",
                "-keyout", tls.resolve("privkey.pem").toString(), "-out", tls.resolve("fullchain.pem").toString())
                .inheritIO().start();
        assertEquals(0, openssl.waitFor());
        // A plain text replacement that only matches if the module wrote the config pretty-printed
        // as "enabled": false; if the spacing differs, nothing changes and the HTTPS login below
        // fails.
        Files.writeString(this.config, Files.readString(this.config).replace("\"enabled\": false", "\"enabled\": true"));
        this.restart();

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls initialises an empty key store, which setCertificateEntry requires.
        trusted.load(null, null);
        try (InputStream certificate = Files.newInputStream(tls.resolve("fullchain.pem"))) {
            trusted.setCertificateEntry("restmodule", CertificateFactory.getInstance("X.509").generateCertificate(certificate));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The trust store holds only the generated certificate, so the login below succeeds only
        // if the module serves exactly that certificate.
        ssl.init(null, trust.getTrustManagers(), null);
        this.http = HttpClient.newBuilder().sslContext(ssl).build();
        this.base = this.base.replace("http:", "https:");
        this.login("admin", this.adminPassword);
    }

    @Test
    void consoleCommandsCreateAndDeleteUsers() throws Exception {
        // The name admin is refused, and the test expects the prompt to stay open, so "newbie" and
        // "short" are read as the next name and a password under 8 characters.
        assertTrue(this.input("user create", "admin").contains("not allowed"));
        assertTrue(this.input("newbie", "short").contains("Passwords need at least 8 characters"));
        // "no!" breaks the username rule (3 to 32 characters, and the ! is expected to be
        // refused).
        assertTrue(this.input("user create", "no!", "password1").contains("Usernames need 3 to 32"));
        assertTrue(this.input("user create", "carol", "password1").contains("Created user 'carol'"));
        this.login("carol", "password1");
        // The delete prompt gets an unknown name first and "carol" second; the expected output
        // still reports carol deleted, after which her login is refused with 401.
        assertTrue(this.input("user delete", "nobody", "carol").contains("Deleted user 'carol'"));
        this.call(401, null, "POST", "/auth/login", "{'username':'carol','password':'password1'}");
    }

    @Test
    void loginOwnAccountPasswordChangeAndLogout() throws Exception {
        JsonObject login = this.call(200, null, "POST", "/auth/login",
                "{'username':'admin','password':'" + this.adminPassword + "'}").getAsJsonObject();
        // expires_at is compared to System.currentTimeMillis, so it is epoch milliseconds.
        assertTrue(login.get("expires_at").getAsLong() > System.currentTimeMillis());
        assertEquals("admin", this.admin(200, "GET", "/auth/me", null).getAsJsonObject().get("username").getAsString());

        this.admin(400, "POST", "/auth/password", "{'current_password':'wrong','new_password':'password2'}");
        // After the change, the token from the separate login above is rejected, while adminToken,
        // the session that made the change, still logs out with 200.
        this.admin(200, "POST", "/auth/password", "{'current_password':'" + this.adminPassword + "','new_password':'password2'}");
        this.call(401, login.get("token").getAsString(), "GET", "/auth/me", null);
        this.admin(200, "POST", "/auth/logout", null);
        this.admin(401, "GET", "/auth/me", null);

        // Five wrong passwords in a row lock the name, so the sixth attempt gets 429 even with the
        // correct new password.
        for (int i = 0; i < 5; i++) {
            this.call(401, null, "POST", "/auth/login", "{'username':'admin','password':'wrong'}");
        }
        this.call(429, null, "POST", "/auth/login", "{'username':'admin','password':'password2'}");
    }

    @Test
    void panelUsersAndTheirPermissionsSurviveARestart() throws Exception {
        this.admin(201, "POST", "/users", "{'username':'bob','password':'password1','permissions':['SEE_PLAYERS']}");
        // PUT replaces the whole set: /auth/me later shows exactly these two and no SEE_PLAYERS.
        this.admin(200, "PUT", "/users/bob/permissions", "{'permissions':['SEE_ALL_SERVERS','SEE_WRAPPERS']}");
        this.admin(201, "POST", "/users", "{'username':'eve','password':'password1'}");
        this.admin(200, "DELETE", "/users/eve", null);
        // The admin account cannot be deleted (409), and listing users without a token gives 401.
        this.admin(409, "DELETE", "/users/admin", null);
        this.call(401, null, "GET", "/users", null);

        // Users and permissions are expected back after a new cloud starts on the same folder; a
        // fresh admin token is taken afterwards.
        this.restart();
        String bob = this.login("bob", "password1");
        assertEquals("[\"SEE_ALL_SERVERS\",\"SEE_WRAPPERS\"]",
                this.call(200, bob, "GET", "/auth/me", null).getAsJsonObject().get("permissions").toString());
        // The 403 body names the missing permission.
        assertTrue(this.call(403, bob, "GET", "/users", null).toString().contains("SEE_ALL_USERS"));
        this.adminToken = this.login("admin", this.adminPassword);
        String users = this.admin(200, "GET", "/users", null).toString();
        assertTrue(users.contains("bob") && !users.contains("eve"));
    }

    @Test
    void serversTheirConsoleAndCommands() throws Exception {
        this.startServer();
        assertTrue(this.admin(200, "GET", "/servers", null).toString().contains("lobby-1"));
        // ModuleApi.execute writes "> " plus the command into the server's console history, and
        // that is what the console route returns.
        this.admin(200, "POST", "/servers/lobby-1/command", "{'command':'say hi'}");
        assertTrue(this.admin(200, "GET", "/servers/lobby-1/console", null).toString().contains("> say hi"));
        this.admin(200, "POST", "/servers/lobby-1/restart", null);
        this.admin(200, "POST", "/servers/lobby-1/save-template", "{'variant':'saved'}");
        // save-template copies the server folder into templates/lobby/saved, creating the variant.
        assertTrue(Files.isDirectory(this.folder.resolve("templates/lobby/saved")));
        this.admin(202, "POST", "/servers/lobby-1/stop", null);
        this.admin(404, "GET", "/servers/lobby-1", null);
        // Starting the group again reuses the name lobby-1, since stop removed it; killing it a
        // second time finds nothing and gives 404.
        this.admin(202, "POST", "/groups/lobby/start", null);
        this.admin(200, "POST", "/servers/lobby-1/kill", null);
        this.admin(404, "POST", "/servers/lobby-1/kill", null);
    }

    @Test
    void liveConsoleOverAWebSocket() throws Exception {
        this.startServer();
        // The ticket route returns a path; Socket turns it into a ws URL on the same host and
        // port, without /api/v2.
        String path = this.admin(200, "POST", "/servers/lobby-1/console/ticket", null)
                .getAsJsonObject().get("path").getAsString();
        Socket socket = new Socket(path);
        // The first frame is the history; each later console line arrives as a frame of type line.
        assertTrue(socket.next().contains("\"type\":\"history\""));
        this.admin(200, "POST", "/servers/lobby-1/command", "{'command':'say hi'}");
        assertEquals("{\"type\":\"line\",\"line\":\"> say hi\"}", socket.next());
        // A command sent over the socket is executed and comes back as a console line.
        socket.webSocket.sendText("{\"type\":\"command\",\"command\":\"list\"}", true);
        assertEquals("{\"type\":\"line\",\"line\":\"> list\"}", socket.next());
        // Reusing the same ticket path is expected to be closed with code 4401, so a ticket admits
        // only one connection.
        assertEquals(4401, new Socket(path).closed.get(5, TimeUnit.SECONDS));

        // A user with only SEE_SERVER_CONSOLE may watch, but a command from that user gets an
        // error frame instead of running.
        String viewer = this.user("viewer", "['SEE_SERVER_CONSOLE']");
        Socket viewing = new Socket(this.call(200, viewer, "POST", "/servers/lobby-1/console/ticket", null)
                .getAsJsonObject().get("path").getAsString());
        viewing.next();
        viewing.webSocket.sendText("{\"type\":\"command\",\"command\":\"list\"}", true);
        assertTrue(viewing.next().contains("\"type\":\"error\""));
    }

    @Test
    void groupsAreCreatedChangedStartedAndDeleted() throws Exception {
        assertEquals("[\"paper.jar\"]", this.admin(200, "GET", "/server-jars", null).toString());
        // The first runtime reported is reused below, because setting java_command accepts only
        // listed runtimes.
        String java = this.admin(200, "GET", "/java-runtimes", null).getAsJsonArray().get(0).getAsString();
        this.admin(200, "POST", "/groups", "{'name':'hub','type':'SERVER','memory':512,'server_jar':'paper.jar','static':true}");
        // missing.jar is not in server-jars, so creation fails with 400.
        this.admin(400, "POST", "/groups", "{'name':'other','type':'SERVER','memory':512,'server_jar':'missing.jar'}");
        this.admin(200, "PATCH", "/groups/hub", "{'memory':1024,'java_command':'" + java + "'}");
        assertTrue(this.admin(200, "GET", "/groups/hub", null).toString().contains("\"memory\":1024"));
        this.admin(202, "POST", "/groups/hub/start", "{'amount':1}");
        // A second start of the static group is expected to give 409 while its server runs.
        this.admin(409, "POST", "/groups/hub/start", null);
        this.admin(200, "POST", "/groups/hub/sync-template", null);
        this.admin(200, "DELETE", "/groups/hub", null);
        // Deleting a group also stops its servers, so both lists end empty.
        assertEquals("[]", this.admin(200, "GET", "/groups", null).toString());
        assertEquals("[]", this.admin(200, "GET", "/servers", null).toString());
    }

    @Test
    void playersAreListedMessagedAndKicked() throws Exception {
        this.startServer();
        // "join Steve lobby-1" is a console line the cloud handles itself: it adds a player with a
        // random UUID to that server.
        this.input("join Steve lobby-1");
        String uuid = this.admin(200, "GET", "/players", null).getAsJsonArray().get(0)
                .getAsJsonObject().get("uuid").getAsString();
        this.admin(200, "POST", "/players/" + uuid + "/message", "{'message':'hello'}");
        this.admin(200, "POST", "/players/" + uuid + "/kick", "{'message':'bye'}");
        String console = this.admin(200, "GET", "/servers/lobby-1/console", null).toString();
        // Messages and kicks show up as lines in the server console, and the kick removes the
        // player, so a second kick gives 404.
        assertTrue(console.contains("Message to Steve: hello") && console.contains("Kicked Steve: bye"));
        assertEquals("[]", this.admin(200, "GET", "/players", null).toString());
        this.admin(404, "POST", "/players/" + uuid + "/kick", null);
        // A malformed UUID is rejected with 400 before any player lookup.
        this.admin(400, "POST", "/players/not-a-uuid/kick", null);
    }

    @Test
    void overviewStatsAndPermissionList() throws Exception {
        this.startServer();
        JsonObject overview = this.admin(200, "GET", "/overview", null).getAsJsonObject();
        assertEquals(1, overview.get("groups").getAsInt());
        assertEquals(1, overview.get("servers").getAsInt());
        // ModuleApi takes its first sample as the cloud starts and one per minute after that, so
        // limit=1 returns exactly one sample.
        assertEquals(1, this.admin(200, "GET", "/stats?limit=1", null).getAsJsonArray().size());
        assertEquals(Permission.values().length, this.admin(200, "GET", "/permissions", null).getAsJsonArray().size());
    }

    @Test
    void maintenanceAndMotd() throws Exception {
        this.admin(200, "PUT", "/maintenance", "{'enabled':true}");
        assertEquals("{\"enabled\":true}", this.admin(200, "GET", "/maintenance", null).toString());
        this.admin(200, "PUT", "/motd", "{'motd':'Welcome'}");
        // Each PUT sets only the field it carries; the other keeps its value, as the combined GET
        // shows.
        this.admin(200, "PUT", "/motd", "{'maintenance_motd':'&cClosed'}");
        assertEquals("{\"motd\":\"Welcome\",\"maintenance_motd\":\"&cClosed\"}", this.admin(200, "GET", "/motd", null).toString());
        // The preview turns the legacy ampersand code &c into a red text component.
        assertEquals("{\"component\":{\"color\":\"red\",\"text\":\"Closed\"}}",
                this.admin(200, "POST", "/motd/preview", "{'text':'&cClosed'}").toString());
    }

    @Test
    void modulesAreLoadedReloadedAndDisabled() throws Exception {
        // An empty file is enough, because ModuleApi.loadModule only checks for a .jar name and a
        // regular file under modules.
        Files.writeString(this.folder.resolve("modules/extra.jar"), "");
        this.admin(200, "POST", "/modules/load", "{'file':'extra.jar'}");
        // Loading the same file twice gives 400.
        this.admin(400, "POST", "/modules/load", "{'file':'extra.jar'}");
        JsonObject modules = this.admin(200, "GET", "/modules", null).getAsJsonObject();
        assertEquals("RestModule", modules.get("self").getAsString());
        assertTrue(modules.get("modules").toString().contains("extra"));
        this.admin(200, "POST", "/modules/extra/reload", null);
        this.admin(200, "POST", "/modules/extra/disable", null);
        // After disabling, the module is no longer loaded, so reload gives 404; disabling
        // RestModule itself is refused with 409.
        this.admin(404, "POST", "/modules/extra/reload", null);
        this.admin(409, "POST", "/modules/RestModule/disable", null);
    }

    @Test
    void templateFilesAndFolders() throws Exception {
        this.startServer();
        String template = "/templates/lobby/default/";
        // The raw body "hello" is stored as the file, and missing parent folders such as plugins
        // are created.
        this.admin(200, "PUT", template + "file?path=plugins/a.txt", "hello");
        this.admin(200, "POST", template + "folder?path=world", null);
        assertTrue(this.admin(200, "GET", template + "files", null).toString().contains("\"name\":\"world\""));
        HttpResponse<String> download = this.send(this.adminToken, "GET", template + "file?path=plugins/a.txt", null);
        assertEquals("hello", download.body());
        // Downloads come back as an attachment named after the last path segment.
        assertEquals("attachment; filename=\"a.txt\"", download.headers().firstValue("Content-Disposition").orElseThrow());
        // A path that climbs out of the variant is rejected with 400.
        this.admin(400, "GET", template + "file?path=../../x", null);
        this.admin(200, "DELETE", template + "file?path=world", null);
        // DELETE without a path empties the variant but keeps its folder, so the next listing
        // returns [] instead of 404.
        this.admin(200, "DELETE", template + "file", null);
        assertEquals("[]", this.admin(200, "GET", template + "files", null).toString());
        assertTrue(this.admin(200, "GET", "/templates", null).toString().contains("\"group\":\"lobby\""));
    }

    @Test
    void wrappersAreRegisteredAndStopped() throws Exception {
        // Without a key the wrapper gets a generated one; its name comes back under data.
        String name = this.admin(201, "POST", "/wrappers", "{'address':'127.0.0.1:8000'}")
                .getAsJsonObject().getAsJsonObject("data").get("name").getAsString();
        // A key that is not a UUID is rejected with 400.
        this.admin(400, "POST", "/wrappers", "{'address':'127.0.0.1:8001','key':'no-uuid'}");
        int from = OUTPUT.size();
        this.admin(200, "POST", "/wrappers/" + name + "/stop", null);
        // Stopping a wrapper prints a log line naming the acting user and the wrapper; the offset
        // taken before the call limits the search to this request.
        assertTrue(this.output(from).contains("[RestModule] admin stopped the wrapper " + name));
        assertTrue(this.admin(200, "GET", "/wrappers", null).toString().contains("\"online\":false"));
    }

    /**
     * Collects one WebSocket connection's text frames in a queue and its close code in a future,
     * so tests can wait with timeouts instead of callbacks.
     */
    private final class Socket implements WebSocket.Listener {

        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        private final CompletableFuture<Integer> closed = new CompletableFuture<>();
        private final WebSocket webSocket;

        private Socket(String path) {
            URI uri = URI.create(RestModuleTest.this.base.replace("http", "ws").replace("/api/v2", "") + path);
            this.webSocket = RestModuleTest.this.http.newWebSocketBuilder().buildAsync(uri, this).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A frame split into parts (last false) is queued as separate entries.
            this.messages.add(data.toString());
            // The JDK WebSocket delivers only as many messages as requested, and the default
            // onOpen requests one, so each frame must request the next or delivery stops after the
            // first.
            webSocket.request(1);
            // Returning null lets the WebSocket reuse data at once, which is fine because the text
            // was already copied by toString.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Tests read the close code with a five-second timeout, which throws TimeoutException
            // if the server never closes.
            this.closed.complete(statusCode);
            return null;
        }

        private String next() throws InterruptedException {
            // Returns null after five seconds without a frame, so a missing frame fails the
            // assertion instead of hanging the test.
            return this.messages.poll(5, TimeUnit.SECONDS);
        }
    }
}
