// Stand-in for the metadata service (MDS): serves the roles API over the role definitions it is
// started with, to the superuser alone, on a free loopback port.
package mds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Credentials;

public class MetadataService {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  // /security/{apiVersion}/roles/{roleName}, /security/{apiVersion}/roles or .../roleNames
  private static final Pattern PATH =
      Pattern.compile("/security/[^/]+/(?:roles/([^/]+)|(roles|roleNames))");
  private final List<Role> roles;
  private final String suAuthHeader;
  private final HttpServer server;

  public MetadataService(String rolesResource, String user, String password) throws IOException {
    try (InputStream in = MetadataService.class.getClassLoader().getResourceAsStream(rolesResource)) {
      roles = MAPPER.readValue(in, new TypeReference<List<Role>>() { });
    }
    suAuthHeader = Credentials.basic(user, password);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/security/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
    Object body = null;
    int status = 200;
    if (!suAuthHeader.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      status = 401;
    } else if (!path.matches()) {
      status = 404;
    } else if (path.group(1) != null) {
      body = roles.stream().filter(role -> role.name().equals(path.group(1))).findFirst().orElse(null);
      status = body == null ? 404 : 200;
    } else {
      String namespaces = "public";
      String query = exchange.getRequestURI().getQuery();
      for (String param : query == null ? new String[0] : query.split("&")) {
        if (param.startsWith("namespace=")) {
          namespaces = param.substring("namespace=".length());
        }
      }
      List<String> wanted = List.of(namespaces.split(","));
      List<Role> found =
          roles.stream().filter(role -> wanted.stream().anyMatch(role::isInNamespace)).toList();
      body = path.group(2).equals("roles") ? found : found.stream().map(Role::name).toList();
    }
    byte[] bytes = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
