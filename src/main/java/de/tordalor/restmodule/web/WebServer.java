/*
 * Builds and starts a Javalin server with the route classes registered under api/v2, Gson as the
 * JSON mapper, and one handler that turns each ApiException into its status and an error body.
 * start must run before stop, because the console socket and the app are created only there. stop
 * closes the console socket's connections before stopping the server.
 */
package de.tordalor.restmodule.web;

import com.google.gson.Gson;

import de.tordalor.restmodule.auth.LoginRateLimiter;
import de.tordalor.restmodule.auth.SessionManager;
import de.tordalor.restmodule.config.RestConfig;
import de.tordalor.restmodule.user.UserManager;
import de.tordalor.restmodule.web.routes.AuthRoutes;
import de.tordalor.restmodule.web.routes.ConsoleSocket;
import de.tordalor.restmodule.web.routes.GroupRoutes;
import de.tordalor.restmodule.web.routes.PlayerRoutes;
import de.tordalor.restmodule.web.routes.ServerRoutes;
import de.tordalor.restmodule.web.routes.SystemRoutes;
import de.tordalor.restmodule.web.routes.TemplateRoutes;
import de.tordalor.restmodule.web.routes.UserRoutes;
import de.tordalor.restmodule.web.routes.WrapperRoutes;

import io.javalin.Javalin;
import io.javalin.apibuilder.ApiBuilder;
import io.javalin.community.ssl.SslPlugin;
import io.javalin.json.JavalinGson;

import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

/** Serves every route under /api/v2 on the configured host and port, over HTTPS when tls is enabled. */
@RequiredArgsConstructor
public class WebServer {

    private final RestConfig restConfig;
    private final Path dataFolder;
    private final UserManager userManager;
    private final SessionManager sessionManager;
    private ConsoleSocket consoleSocket;
    private Javalin app;

    public void start() {
        // Created before the routes because ServerRoutes receives it and stop closes it.
        this.consoleSocket = new ConsoleSocket(this.sessionManager, this.userManager);
        RestConfig.Tls tls = this.restConfig.getTls();
        this.app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.jsonMapper(new JavalinGson(new Gson(), false));
            config.router.apiBuilder(() -> ApiBuilder.path("api/v2", () -> {
                // Each start gets a fresh LoginRateLimiter.
                new AuthRoutes(this.userManager, this.sessionManager, new LoginRateLimiter()).register();
                new UserRoutes(this.userManager, this.sessionManager).register();
                new ServerRoutes(this.sessionManager, this.consoleSocket).register();
                new GroupRoutes().register();
                new PlayerRoutes().register();
                new SystemRoutes().register();
                new TemplateRoutes().register();
                new WrapperRoutes().register();
            }));
            if (tls.enabled()) {
                config.registerPlugin(new SslPlugin(ssl -> {
                    // Relative paths from the config resolve inside the data folder; absolute ones
                    // stay as they are.
                    ssl.pemFromPath(this.dataFolder.resolve(tls.certificate()).toString(),
                            this.dataFolder.resolve(tls.privateKey()).toString());
                    ssl.host = this.restConfig.getHost();
                    ssl.securePort = this.restConfig.getPort();
                    // With no plain HTTP connector, the plugin binds the configured host and port
                    // itself, which is why start is called without them below.
                    ssl.insecure = false;
                }));
            }
        });
        this.app.exception(ApiException.class, (exception, ctx) ->
                ctx.status(exception.getStatus()).json(Api.status("error", exception.getMessage())));
        if (tls.enabled()) {
            this.app.start();
        } else {
            // Without TLS, there is no plugin to bind, so the host and port are passed here
            // instead.
            this.app.start(this.restConfig.getHost(), this.restConfig.getPort());
        }
    }

    public void stop() {
        this.consoleSocket.closeAll();
        this.app.stop();
    }
}
