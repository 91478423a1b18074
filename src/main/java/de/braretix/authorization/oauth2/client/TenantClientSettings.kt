/*
 * Stores a tenant id in a client's settings under the tenant claim key and reads it back. A client
 * whose settings lack that key gives null.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.id.TenantId

import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings

/**
 * Keeps the tenant in the client's settings, which are saved and loaded with the client.
 */
fun ClientSettings.Builder.tenantId(tenantId: TenantId): ClientSettings.Builder =
    setting(TenantId.jsonKey, tenantId.value)

fun RegisteredClient.tenantId(): TenantId? =
    clientSettings.getSetting<String?>(TenantId.jsonKey)?.let { TenantId(it) }
