/*
 * Boots the cloud with RestModule in a fresh temporary folder on a free loopback port and gives
 * the test classes helpers for talking to it. Before each test, startCloud writes a minimal module
 * config and an empty server jar, then starts the cloud through restart. It pulls the generated
 * admin password out of what the start printed and logs in with it to get adminToken. Everything
 * printed to System.out goes into the shared OUTPUT buffer, and helpers read only the text added
 * after an offset they recorded first. After each test, stopCloud sends "stop".
 */
package de.tordalor.restmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.tordalor.core.Cloud;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts RestModule through the stand-in cloud's own start class in a temporary folder. */
abstract class CloudTest {

    /**
     * Shared by every test in the JVM and never cleared, so readers take the substring after an
     * offset recorded by OUTPUT.size() before the action whose output they want.
     */
    static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    static {
        PrintStream original = System.out;
        // Runs once when the class is initialised and replaces System.out with a tee that sends
        // every byte both to the real console and to OUTPUT, so output stays visible while tests
        // can still search it.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                OUTPUT.write(b);
            }

            // Passes whole chunks to both targets at once instead of falling back to the
            // byte-by-byte default of OutputStream.
            @Override
            public void write(byte[] bytes, int offset, int length) {
                original.write(bytes, offset, length);
                OUTPUT.write(bytes, offset, length);
            }
        }, true));
    }

    /**
     * Not final, because the HTTPS test swaps in a client that trusts its own certificate.
     */
    HttpClient http = HttpClient.newHttpClient();
    @TempDir Path folder;
    Path config;
    Cloud cloud;
    String base;
    String adminPassword;
    String adminToken;

    @BeforeEach
    void startCloud() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free loopback port; the socket is closed at once so
        // the module can bind the same number.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        this.base = "http://127.0.0.1:" + port + "/api/v2";
        // This sits under modules/RestModule, the data folder that ModuleApi.enable hands the
        // module, and holds only host and port; the start test shows the module adds the remaining
        // settings itself.
        this.config = this.folder.resolve("modules/RestModule/config.json");
        Files.createDirectories(this.config.getParent());
        Files.writeString(this.config, "{\"host\":\"127.0.0.1\",\"port\":" + port + "}");
        // An empty paper.jar is enough, because group creation only checks that the name appears
        // in server-jars, and startServer relies on it.
        Files.createDirectories(this.folder.resolve("server-jars"));
        Files.writeString(this.folder.resolve("server-jars/paper.jar"), "");
        // The first start prints the admin password after the word "password"; \S+ takes the whole
        // password up to the next whitespace. If nothing matches, group(1) throws
        // IllegalStateException and the setup fails.
        Matcher password = Pattern.compile("password (\\S+)").matcher(this.restart());
        password.find();
        this.adminPassword = password.group(1);
        this.adminToken = this.login("admin", this.adminPassword);
    }

    @AfterEach
    void stopCloud() throws Exception {
        this.cloud.input("stop");
    }

    /** Stops the cloud if it runs, starts it again and returns what it printed. */
    String restart() throws Exception {
        // Stops any running cloud first, so the new Cloud over the same folder is the only one
        // loading RestModule from the saved state.
        if (this.cloud != null) {
            this.cloud.input("stop");
        }
        int from = OUTPUT.size();
        this.cloud = new Cloud(this.folder);
        this.cloud.start();
        return this.output(from);
    }

    /**
     * Feeds the lines to the console in order, so one call can answer a command's follow-up
     * prompts (for example "user create", a name, a password), and returns everything they
     * printed.
     */
    String input(String... lines) throws Exception {
        int from = OUTPUT.size();
        for (String line : lines) {
            this.cloud.input(line);
        }
        return this.output(from);
    }

    String output(int from) {
        return OUTPUT.toString().substring(from);
    }

    HttpResponse<String> send(String token, String method, String path, String body) throws Exception {
        // Every ' in the body becomes ", so tests can write JSON inside Java strings; a null body
        // sends no body, and a null token sends no Authorization header. The status is not checked
        // here.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(this.base + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.replace('\'', '"')));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return this.http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Sends a request, with ' for " in the body, and checks its status. */
    JsonElement call(int status, String token, String method, String path, String body) throws Exception {
        HttpResponse<String> response = this.send(token, method, path, body);
        // The response body is the assertion message, so a wrong status shows what the server
        // answered.
        assertEquals(status, response.statusCode(), response.body());
        return JsonParser.parseString(response.body());
    }

    JsonElement admin(int status, String method, String path, String body) throws Exception {
        return this.call(status, this.adminToken, method, path, body);
    }

    String login(String username, String password) throws Exception {
        // Expects 200 and returns the token field. Name and password are pasted into the JSON
        // unescaped, so they must not contain quotes.
        return this.call(200, null, "POST", "/auth/login", "{'username':'" + username + "','password':'" + password + "'}")
                .getAsJsonObject().get("token").getAsString();
    }

    /** Creates a user with the given permissions and returns its token. */
    String user(String username, String permissions) throws Exception {
        // Permissions are JSON array text in the ' style, for example "['SEE_PLAYERS']"; every
        // user made here gets the password password1.
        this.admin(201, "POST", "/users", "{'username':'" + username + "','password':'password1','permissions':" + permissions + "}");
        return this.login(username, "password1");
    }

    void startServer() throws Exception {
        // The group is created with paper.jar, and starting it yields the server lobby-1, because
        // ModuleApi.start names servers group-1, group-2 and so on, taking the lowest free number.
        this.admin(200, "POST", "/groups", "{'name':'lobby','type':'SERVER','memory':512,'server_jar':'paper.jar'}");
        this.admin(202, "POST", "/groups/lobby/start", null);
    }
}
