/*
 * Builds HTTP Basic Authorization header values for test requests.
 */
package utils;

import okhttp3.Credentials;

public final class MdsTestUtil {
  private MdsTestUtil() {
  }

  public static String basicAuthHeader(String user, String password) {
    return Credentials.basic(user, password);
  }
}
