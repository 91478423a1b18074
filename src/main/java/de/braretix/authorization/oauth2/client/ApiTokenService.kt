/*
 * Manages per-tenant API tokens by tying each tenant and scope set to one OAuth2 registered client
 * whose client id is derived from both. Generation finds or creates that client, clears its stored
 * authorizations, builds a random opaque bearer token, saves it as a client-credentials
 * authorization and reads it back through the repository. Lookup and deletion find the client
 * through the same derived id, so callers must pass the same scope set to reach the same client.
 * Each public call runs in one transaction.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.config.JustOauthClients
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2AuthorizationRepository
import de.braretix.authorization.token.ApiToken
import de.braretix.authorization.token.Scope

import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID

import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.springframework.security.crypto.keygen.Base64StringKeyGenerator
import org.springframework.security.crypto.keygen.StringKeyGenerator
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.OAuth2AccessToken
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenClaimsSet
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.util.CollectionUtils
import org.springframework.util.StringUtils

@Service
@Transactional
class ApiTokenService(
    val clientRepository: RegisteredClientRepository,
    val oauth2AuthorizationService: OAuth2AuthorizationService,
    val justOauthClients: JustOauthClients,
    val oauth2AuthorizationRepository: Oauth2AuthorizationRepository,
) {
    companion object {
        /**
         * Token lifetime for clients created here; clients that already exist keep their stored
         * time to live.
         */
        private const val ONE_YEAR_IN_DAYS = 365L

        private const val ACCESS_TOKEN_KEY_LENGTH = 48
    }

    /**
     * 48 random bytes, URL-safe Base64 without padding, give a 64-character token value.
     */
    private val accessTokenGenerator: StringKeyGenerator =
        Base64StringKeyGenerator(Base64.getUrlEncoder().withoutPadding(), ACCESS_TOKEN_KEY_LENGTH)

    fun deleteApiTokensForScope(tenantId: TenantId, scope: Set<Scope>) {
        val clientId = getClientIdForScope(tenantId, scope)
        // Only the registered client row is removed, keyed by the client's UUID id; an unknown
        // client id deletes nothing.
        clientRepository.findByClientId(clientId)?.let { client ->
            RegisteredClients.deleteWhere { RegisteredClients.id eq UUID.fromString(client.id) }
        }
    }

    fun generateApiTokenForScope(tenantId: TenantId, scope: Set<Scope>): ApiToken {
        val client = getOrCreateClientForScope(tenantId, scope)

        // Runs before the new authorization is saved, so whatever it removes for this client
        // cannot include the token built below.
        oauth2AuthorizationRepository.deleteByClientId(client)

        val scopes = scope.map { it.name }.toSet()
        val issuedAt = Instant.now()
        // Expiry follows the client's stored TTL: for a client created here, a token issued now
        // expires 365 days later.
        val expiresAt = issuedAt.plus(client.tokenSettings.accessTokenTimeToLive)

        val claimsBuilder = OAuth2TokenClaimsSet.builder()
        claimsBuilder.issuer(justOauthClients.systemDomainPrefix)
        claimsBuilder.subject(client.clientId).audience(listOf(client.clientId)).issuedAt(issuedAt)
            .expiresAt(expiresAt).notBefore(issuedAt).id(UUID.randomUUID().toString())
        // With an empty scope set the token carries no scope claim at all.
        if (!CollectionUtils.isEmpty(scopes)) {
            claimsBuilder.claim(OAuth2ParameterNames.SCOPE, scopes)
        }
        val accessTokenClaimsSet = claimsBuilder.build()

        // The token value is random; the claims set only supplies the issue and expiry times.
        val accessToken = OAuth2AccessToken(
            OAuth2AccessToken.TokenType.BEARER,
            accessTokenGenerator.generateKey(),
            accessTokenClaimsSet.issuedAt,
            accessTokenClaimsSet.expiresAt,
            scopes,
        )

        // The claims metadata holds the tenant as a typed string, the client id as username and
        // the scopes comma-joined, so scopes A and B become "A,B".
        val authorization =
            OAuth2Authorization.withRegisteredClient(client).token(accessToken) { metadata ->
                val claims = mapOf<String, Any>(
                    TenantId.jsonKey to tenantId.toTypedString(),
                    "username" to client.clientId,
                    "scope" to StringUtils.collectionToCommaDelimitedString(scopes),
                )
                metadata[OAuth2Authorization.Token.CLAIMS_METADATA_NAME] = claims
            }.authorizedScopes(scopes).authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
                .principalName(client.clientId).build()

        oauth2AuthorizationService.save(authorization)

        // The result is read back through the repository rather than built from the saved object;
        // if that query finds nothing, the !! throws.
        return getCurrentApiToken(tenantId, scope)!!
    }

    fun getCurrentApiToken(tenantId: TenantId, scope: Set<Scope>): ApiToken? {
        val clientId = getClientIdForScope(tenantId, scope)
        // No client means no token was ever generated, so null is returned without querying
        // authorizations.
        val client = clientRepository.findByClientId(clientId) ?: return null
        return oauth2AuthorizationRepository.findCurrentApiToken(
            registeredClientId = UUID.fromString(client.id),
            namespace = tenantId.value,
        )
    }

    fun getOrCreateClientForScope(tenantId: TenantId, scope: Set<Scope>): RegisteredClient {
        val clientId = getClientIdForScope(tenantId, scope)
        // An existing client is returned as stored, so the settings below apply only to new
        // clients; the assert checks its tenant only when JVM assertions are enabled.
        clientRepository.findByClientId(clientId)?.let { client ->
            assert(client.tenantId() == tenantId)
            return client
        }

        // The tenant is stored in the client settings; proof key and consent are switched off, and
        // client credentials is the only grant registered.
        val clientSettings = ClientSettings.builder().tenantId(tenantId).requireProofKey(false)
            .requireAuthorizationConsent(false).build()
        // REFERENCE format issues opaque tokens that are resolved from storage, which matches the
        // random value generated above.
        val tokenSettings =
            TokenSettings.builder().accessTokenFormat(OAuth2TokenFormat.REFERENCE).accessTokenTimeToLive(Duration.ofDays(ONE_YEAR_IN_DAYS)).build()
        val scopes = scope.map { it.name }.toSet()

        val newClient = RegisteredClient.withId(UUID.randomUUID().toString()).clientId(clientId)
            .clientSettings(clientSettings).tokenSettings(tokenSettings).scopes { it.addAll(scopes) }
            .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS).build()

        clientRepository.save(newClient)

        return newClient
    }

    /**
     * Sorting makes the id independent of set order: scopes B and A give "A_B_" followed by the
     * tenant's string form.
     */
    private fun getClientIdForScope(tenantId: TenantId, scope: Set<Scope>) =
        "${scope.map { it.toString() }.sorted().joinToString("_")}_$tenantId"
}
