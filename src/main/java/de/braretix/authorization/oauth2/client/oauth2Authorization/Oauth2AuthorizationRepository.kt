/*
 * Reads and deletes a client's rows in the authorization table directly through Exposed, so both
 * calls need a surrounding Exposed transaction. Each id that is found goes to the authorization
 * service, which returns the decoded access token. findCurrentApiToken keeps only tokens whose
 * tenant claim equals the type-tagged form; for example, namespace acme matches a claim of
 * TenantId:acme. It then picks the most recently issued of those tokens.
 */
package de.braretix.authorization.oauth2.client.oauth2Authorization

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.token.ApiToken

import java.util.UUID

import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.deleteWhere
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.stereotype.Repository

/**
 * Spring Authorization Server's table of authorizations, with the columns needed to find a
 * client's rows.
 */
object Oauth2Authorizations : Table("oauth2_authorization") {
    val id = varchar("id", length = 100)
    /**
     * Holds the client's id as text, so UUIDs are compared in their string form.
     */
    val registeredClientId = varchar("registered_client_id", length = 100)
}

/**
 * Finds and removes a registered client's authorizations; their tokens are read through the
 * OAuth2AuthorizationService, which decodes them.
 */
@Repository
class Oauth2AuthorizationRepository(val oauth2AuthorizationService: OAuth2AuthorizationService) {
    fun deleteByClientId(client: RegisteredClient) {
        // Removes every authorization of the client in one statement; a client with none deletes
        // nothing.
        Oauth2Authorizations.deleteWhere { Oauth2Authorizations.registeredClientId eq client.id }
    }

    /**
     * The newest access token of the client whose tenant claim names [namespace], or null.
     */
    fun findCurrentApiToken(registeredClientId: UUID, namespace: String): ApiToken? =
        Oauth2Authorizations.select(Oauth2Authorizations.id)
            .where { Oauth2Authorizations.registeredClientId eq registeredClientId.toString() }
            .mapNotNull { oauth2AuthorizationService.findById(it[Oauth2Authorizations.id])?.accessToken }
            .filter { it.claims?.get(TenantId.jsonKey) == TenantId(namespace).toTypedString() }
            .maxByOrNull { it.token.issuedAt!! }
            ?.let { ApiToken(value = it.token.tokenValue, expiresAt = it.token.expiresAt!!) }
}
