// Stand-in for the metadata service's access policy of a role.
package io.confluent.security.rbac;

public record AccessPolicy(String bindingScope) {
}
