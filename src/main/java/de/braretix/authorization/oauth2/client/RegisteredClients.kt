/*
 * Maps the registered-client table for Exposed; the id column converts between stored text and
 * UUID on every read and write.
 */
package de.braretix.authorization.oauth2.client

import java.util.UUID

import org.jetbrains.exposed.sql.Table

/**
 * Spring Authorization Server's table of registered clients; its string id holds a UUID.
 */
object RegisteredClients : Table("oauth2_registered_client") {
    val id = varchar("id", length = 100).transform(wrap = UUID::fromString, unwrap = UUID::toString)
}
