/*
 * Fetches the roles API with plain OkHttp and reads role definitions from classpath JSON, so tests
 * can compare served roles with expected ones. Every request goes through get, which builds the
 * URL from the API version, port and path, asserts the status code and parses the body as a JSON
 * tree.
 */
package utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.testng.Assert;

public final class RolesTestUtils {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final OkHttpClient HTTP = new OkHttpClient();

  private RolesTestUtils() {
  }

  public static Map<String, Object> roleJsonFromRolesEndpoint(String roleName, String apiVersion,
      int port, String authHeader, int expectedStatus) {
    JsonNode role = get(apiVersion, port, authHeader, "roles/" + roleName, expectedStatus);
    // Converts the tree to a plain map; an empty body, as on a 404, gives a null tree and so a
    // null map.
    return MAPPER.convertValue(role, new TypeReference<Map<String, Object>>() { });
  }

  public static JsonNode rolesJsonFromRolesEndpoint(String apiVersion, int port, String authHeader,
      String namespace, int expectedStatus) throws JsonProcessingException {
    // The namespace goes into the query string as given, and null sends no parameter at all.
    String path = namespace == null ? "roles" : "roles?namespace=" + namespace;
    return get(apiVersion, port, authHeader, path, expectedStatus);
  }

  public static JsonNode rolesJsonNode(String fileName) throws IOException {
    // The file is read as one JSON tree, which the caller expects to be an array of role objects.
    try (InputStream in = RolesTestUtils.class.getClassLoader().getResourceAsStream(fileName)) {
      return MAPPER.readTree(in);
    }
  }

  public static JsonNode roleJsonNode(String fileName, String roleName) throws IOException {
    // Returns the first role whose name matches, or null when none does.
    for (JsonNode role : rolesJsonNode(fileName)) {
      if (role.get("name").asText().equals(roleName)) {
        return role;
      }
    }
    return null;
  }

  /** GETs the path from the roles API, checks the status and returns the body, or null if none. */
  private static JsonNode get(String apiVersion, int port, String authHeader, String path,
      int expectedStatus) {
    Request request = new Request.Builder()
        .url("http://localhost:" + port + "/security/" + apiVersion + "/" + path)
        .header("Authorization", authHeader)
        .build();
    try (Response response = HTTP.newCall(request).execute()) {
      // A status mismatch fails the calling test with TestNG's AssertionError before the body is
      // read.
      Assert.assertEquals(response.code(), expectedStatus);
      String body = response.body().string();
      // An empty body maps to null rather than a parse error, so expected error statuses without a
      // body still return.
      return body.isEmpty() ? null : MAPPER.readTree(body);
    } catch (IOException e) {
      // Wrapping the IOException lets callers omit a throws clause.
      throw new UncheckedIOException(e);
    }
  }
}
