// Stand-in for the metadata service's role definition: a role as the roles file holds it.
package io.confluent.security.rbac;

import java.util.List;

public record Role(String name, String namespace, List<AccessPolicy> accessPolicies) {

  public List<AccessPolicy> flatAccessPolicies() {
    return accessPolicies;
  }

  public boolean isInNamespace(String namespace) {
    return this.namespace.equals(namespace);
  }
}
