/*
 * Enumerates the token scopes; SCIM is currently the only value.
 */
package de.braretix.authorization.token

enum class Scope {
  SCIM
}
