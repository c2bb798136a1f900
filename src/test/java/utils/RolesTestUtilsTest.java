/*
 * Checks that roleJsonFromRolesEndpoint fails the test when the served status differs from the
 * expected one.
 */
package utils;

import mds.MetadataService;

import org.testng.annotations.Test;

public class RolesTestUtilsTest {
  @Test(expectedExceptions = AssertionError.class)
  public void failsWhenTheStatusIsNotTheExpectedOne() throws Exception {
    MetadataService mds = new MetadataService("cloud_rbac_roles.json", "mds", "mds");
    try {
      // A wrong password is answered 401, not the expected 200.
      RolesTestUtils.roleJsonFromRolesEndpoint("EnvironmentAdmin", "v2alpha1", mds.port(),
          MdsTestUtil.basicAuthHeader("mds", "wrong"), 200);
    } finally {
      // Stopping in finally closes the server even though the call is expected to throw.
      mds.stop();
    }
  }
}
