/*
 * Exposes internal HTTP endpoints that issue, read and remove a tenant's SCIM API token, passing
 * each request to ApiTokenService with the single scope SCIM.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.client.ApiTokenService
import de.braretix.authorization.token.ApiToken
import de.braretix.authorization.token.Scope

import javax.annotation.Nonnull
import javax.annotation.ParametersAreNonnullByDefault

import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@ParametersAreNonnullByDefault
@RequestMapping("/internal/scim")
class InternalSCIMTokenController(val apiTokenService: ApiTokenService) {
    /**
     * Each POST gives the tenant's SCIM client a new token and returns it, so clients holding the
     * previous token must switch to the new one.
     */
    @PostMapping("/token")
    @Nonnull
    fun generateScimToken(@RequestParam tenantId: TenantId): ApiToken {
        return apiTokenService.generateApiTokenForScope(tenantId = tenantId, scope = setOf(Scope.SCIM))
    }

    /**
     * Returns null when the tenant has no SCIM client yet.
     */
    @GetMapping("/token")
    fun getCurrentToken(@RequestParam tenantId: TenantId): ApiToken? {
        return apiTokenService.getCurrentApiToken(tenantId = tenantId, scope = setOf(Scope.SCIM))
    }

    /**
     * Deletes the tenant's SCIM registered client if one exists; with no client nothing happens.
     */
    @DeleteMapping("/token")
    fun deleteScimTokens(@RequestParam tenantId: TenantId) {
        apiTokenService.deleteApiTokensForScope(tenantId = tenantId, scope = setOf(Scope.SCIM))
    }
}
