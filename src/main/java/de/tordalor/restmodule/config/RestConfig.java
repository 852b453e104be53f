/*
 * Holds the module settings as loaded from and saved to config.json. By default it binds all
 * interfaces on port 4343 with TLS disabled.
 */
package de.tordalor.restmodule.config;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class RestConfig {
  private String host = "0.0.0.0";
  private int port = 4343;
  private int sessionTimeoutMinutes = 60;
  private int consoleTicketSeconds = 30;
  /**
   * Null by default, which RestModule treats as a config without a known-permission list.
   */
  @Setter private List<String> knownPermissions;
  private String metricsToken = "";
  @Setter private Tls tls = new Tls();

  public record Tls(boolean enabled, String certificate, String privateKey) {
    public Tls() {
      this(false, "tls/fullchain.pem", "tls/privkey.pem");
    }
  }
}
