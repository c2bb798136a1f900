/*
 * Checks that the role-definition service's v2alpha1 roles endpoint and typed client return the
 * expected cloud RBAC roles. JSON tests load roles from the bundled cloud_rbac_roles.json file and
 * keep one namespace. They then compare that subset, ignoring array order, with the raw endpoint
 * output fetched under a basic-auth header. Typed tests call the suClient inherited from
 * ParityTestBase and check role counts, role names, namespace membership and that every flattened
 * access policy uses an allowed binding scope.
 */
package parity.coop;

import com.bazaarvoice.jolt.ArrayOrderObliviousDiffy;
import com.bazaarvoice.jolt.Diffy;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.utils.Utils;
import org.testng.Assert;
import org.testng.AssertJUnit;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RolesTestUtils;

@Test
public class V2CloudRoleDefinitionTest extends ParityTestBase {
  /**
   * Compares arrays without regard to element order, so the endpoint may list roles or policies in
   * a different order than the file and still match.
   */
  private static final Diffy diffy = new ArrayOrderObliviousDiffy();
  /**
   * Header passed to each raw endpoint helper call so the requests are made with the mds/mds
   * credentials.
   */
  private final String suBasicAuthHeaderValue =
      MdsTestUtil.basicAuthHeader("mds", "mds");
  /**
   * Every binding scope a flattened access policy may have; each typed roles test fails if any
   * policy's scope falls outside this set.
   */
  private final Set<String> bindingScopes = Utils.mkSet("cluster", "cloud-cluster",
                                                        "environment", "organization", "root");

  @Test
  public void testRole() throws Exception {
    Response<Role> response = suClient.getRole("EnvironmentAdmin").execute();
    Role role = response.body();
    Assert.assertNotNull(role.accessPolicies());
    // EnvironmentAdmin must carry exactly two access policies, and their flattened binding scopes
    // must be exactly environment and organization.
    Assert.assertEquals(role.accessPolicies().size(), 2);
    Assert.assertEquals(
        role.flatAccessPolicies().stream().map(AccessPolicy::bindingScope)
            .collect(Collectors.toSet()),
        Utils.mkSet("environment", "organization")
    );
  }

  /**
   * Fixes the API version, port and auth header so tests pass only the role name and the status
   * they expect. For an unknown role with expected status 404, the result is null, as
   * testUnknownRole asserts.
   */
  private Map<String, Object> roleJsonFromRolesEndpoint(String roleName, int expectedStatus) {
    return RolesTestUtils.roleJsonFromRolesEndpoint(roleName, "v2alpha1", actualMdsPort, suBasicAuthHeaderValue, expectedStatus);
  }

  /**
   * A null namespace requests the endpoint's default listing, which testRolesJson compares against
   * the file's public-namespace roles.
   */
  private JsonNode rolesJsonFromRolesEndpoint(String namespace,
                                              int expectedStatus)
      throws JsonProcessingException {
    return RolesTestUtils
        .rolesJsonFromRolesEndpoint("v2alpha1", actualMdsPort, suBasicAuthHeaderValue, namespace, expectedStatus);
  }

  @Test
  public void testUnknownRole() {
    Map<String, Object> roleJson = roleJsonFromRolesEndpoint("NoSuchRole", 404);
    Assert.assertNull(roleJson);
  }

  /**
   * The cast lets the diff take the node directly, and the null check makes a role absent from the
   * file fail here rather than inside the diff.
   */
  private ObjectNode roleJsonFromFile(String roleName) throws IOException {
    ObjectNode role = (ObjectNode)RolesTestUtils.roleJsonNode("cloud_rbac_roles.json", roleName);
    Assert.assertNotNull(role);
    return role;
  }

  @Test
  public void testRoleJson() throws Exception {
    // An empty diff means the file entry and the endpoint response for EnvironmentAdmin match
    // field for field.
    Diffy.Result diff = diffy.diff(roleJsonFromFile("EnvironmentAdmin"),
                                   roleJsonFromRolesEndpoint("EnvironmentAdmin", 200));
    Assert.assertTrue(diff.isEmpty(), diff.toString());
  }

  @Test
  public void testRolesJson() throws Exception {
    JsonNode fromFile = RolesTestUtils.rolesJsonNode("cloud_rbac_roles.json");
    // Removing through the iterator filters the loaded array in place, leaving only roles whose
    // namespace text is public.
    for (Iterator<JsonNode> it = fromFile.iterator(); it.hasNext(); ) {
      JsonNode role = it.next();
      if (!"public".equals(role.get("namespace").asText())) {
        it.remove();
      }
    }
    // Stops the test passing vacuously if the filter removed every role and the endpoint also
    // returned nothing.
    AssertJUnit.assertFalse(fromFile.isEmpty());
    // The null namespace yields the default listing, which must equal the public subset of the
    // file.
    Diffy.Result diff = diffy.diff(fromFile, rolesJsonFromRolesEndpoint(null, 200));
    Assert.assertTrue(diff.isEmpty(), diff.toString());
  }

  @Test
  public void testConfluentRolesJson() throws Exception {
    JsonNode fromFile = RolesTestUtils.rolesJsonNode("cloud_rbac_roles.json");
    for (Iterator<JsonNode> it = fromFile.iterator(); it.hasNext(); ) {
      JsonNode role = it.next();
      if (!"confluent".equals(role.get("namespace").asText())) {
        it.remove();
      }
    }
    AssertJUnit.assertFalse(fromFile.isEmpty());
    Diffy.Result diff = diffy.diff(fromFile, rolesJsonFromRolesEndpoint("confluent", 200));
    Assert.assertTrue(diff.isEmpty(), diff.toString());
  }

  @Test
  public void testDataPlaneRolesJson() throws Exception {
    JsonNode fromFile = RolesTestUtils.rolesJsonNode("cloud_rbac_roles.json");
    for (Iterator<JsonNode> it = fromFile.iterator(); it.hasNext(); ) {
      JsonNode role = it.next();
      if (!"dataplane".equals(role.get("namespace").asText())) {
        it.remove();
      }
    }
    AssertJUnit.assertFalse(fromFile.isEmpty());
    Diffy.Result diff = diffy.diff(fromFile, rolesJsonFromRolesEndpoint("dataplane", 200));
    Assert.assertTrue(diff.isEmpty(), diff.toString());
  }


  @Test
  public void testRoles() throws Exception {
    List<Role> roles = suClient.getRoles().execute().body();
    // Four public roles, matching the four names expected in testRoleNames.
    Assert.assertEquals(roles.size(), 4);
    for (Role role: roles){
      // Every role needs at least one access policy, and each flattened policy's scope must be in
      // bindingScopes.
      Assert.assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy: role.flatAccessPolicies()) {
        Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      Assert.assertTrue(role.isInNamespace("public"));
    }
  }

  @Test
  public void testConfluentRoles() throws Exception {
    List<Role> roles = suClient.getRoles("confluent").execute().body();
    Assert.assertEquals(roles.size(), 1);
    for (Role role: roles){
      Assert.assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy: role.flatAccessPolicies()) {
        Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      Assert.assertTrue(role.isInNamespace("confluent"));
    }
  }

  @Test
  public void testDataPlaneRoles() throws Exception {
    List<Role> roles = suClient.getRoles("dataplane").execute().body();
    Assert.assertEquals(roles.size(), 4);
    for (Role role: roles){
      Assert.assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy: role.flatAccessPolicies()) {
          Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      Assert.assertTrue(role.isInNamespace("dataplane"));
    }
  }

  @Test
  public void testDataGovernanceRoles() throws Exception {
    List<Role> roles = suClient.getRoles("datagovernance").execute().body();
    Assert.assertEquals(roles.size(), 2);
    for (Role role: roles){
      Assert.assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy: role.flatAccessPolicies()) {
          Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      Assert.assertTrue(role.isInNamespace("datagovernance"));
    }
  }

  @Test
  public void testMultipleNamespaceRoles() throws Exception {
    String namespaces = "public,confluent";
    List<Role> roles = suClient.getRoles(namespaces).execute().body();
    // Five roles: the four public roles plus the one confluent role, consistent with testRoles and
    // testConfluentRoles for the comma-separated namespace list.
    Assert.assertEquals(roles.size(), 5);
    for (Role role: roles){
      Assert.assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy: role.flatAccessPolicies()) {
        Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      // Each returned role must belong to one of the two requested namespaces.
      Assert.assertTrue(role.isInNamespace("confluent") || role.isInNamespace("public"));
    }
  }

  @Test
  public void testRoleNames() throws Exception {
    List<String> roleNames = suClient.getRoleNames().execute().body();
    // Comparing sets ignores the order of the returned names and collapses duplicates, so only
    // which distinct names appear is checked.
    Assert.assertEquals(
        Utils.mkSet("OrganizationAdmin", "EnvironmentAdmin",
            "CloudClusterAdmin", "MetricsViewer"),
          new HashSet<>(roleNames));
  }

  @Test
  public void testDataPlaneRoleNames() throws Exception {
    List<String> roleNames = suClient.getRoleNames("dataplane").execute().body();
    Assert.assertEquals(
            Utils.mkSet("ResourceOwner", "DeveloperRead", "DeveloperManage", "DeveloperWrite"),
            new HashSet<>(roleNames));
  }

  @Test
  public void testDataGovernanceRoleNames() throws Exception {
    List<String> roleNames = suClient.getRoleNames("datagovernance").execute().body();
    Assert.assertEquals(
            Utils.mkSet("DataDiscovery", "DataSteward"),
            new HashSet<>(roleNames));
  }

  @Test
  public void testConfluentRoleNames() throws Exception {
    List<String> roleNames = suClient.getRoleNames("confluent").execute().body();
    Assert.assertEquals(
        Utils.mkSet("CCloudRoleBindingAdmin"),
          new HashSet<>(roleNames));
  }

  @Test
  public void testMultipleNamespaceRoleNames() throws Exception {
    String namespaces = "public,confluent";
    // Names from both namespaces are merged: the four public role names plus
    // CCloudRoleBindingAdmin.
    List<String> roleNames = suClient.getRoleNames(namespaces).execute().body();
    Assert.assertEquals(
        Utils.mkSet("OrganizationAdmin", "EnvironmentAdmin",
            "CloudClusterAdmin", "MetricsViewer", "CCloudRoleBindingAdmin"),
          new HashSet<>(roleNames));
  }
}
