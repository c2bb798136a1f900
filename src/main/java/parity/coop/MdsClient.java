/*
 * Declares the Retrofit interface for the v2alpha1 roles endpoints: one role by name, role lists
 * and role-name lists, each returned as an unexecuted Call. The no-argument defaults delegate to
 * the namespace overloads with null.
 */
package parity.coop;

import io.confluent.security.rbac.Role;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The v2alpha1 roles API; a null namespace list sends no namespace parameter. */
public interface MdsClient {
  @GET("security/v2alpha1/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String roleName);

  @GET("security/v2alpha1/roles")
  Call<List<Role>> getRoles(@Query("namespace") String namespaces);

  @GET("security/v2alpha1/roleNames")
  Call<List<String>> getRoleNames(@Query("namespace") String namespaces);

  default Call<List<Role>> getRoles() {
    return getRoles(null);
  }

  default Call<List<String>> getRoleNames() {
    return getRoleNames(null);
  }
}
