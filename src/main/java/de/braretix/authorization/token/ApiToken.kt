package de.braretix.authorization.token

import java.time.Instant

/**
 * What a caller needs to use an API token: its value and when it expires.
 */
data class ApiToken(val value: String, val expiresAt: Instant)
