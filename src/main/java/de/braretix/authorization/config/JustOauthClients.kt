package de.braretix.authorization.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

/**
 * Settings of the clients this server issues tokens for itself; [systemDomainPrefix] is the
 * issuer named in their token claims.
 */
@Component
class JustOauthClients(@param:Value("\${just-oauth-clients.system-domain-prefix}") val systemDomainPrefix: String)
