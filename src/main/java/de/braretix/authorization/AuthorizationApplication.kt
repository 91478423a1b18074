/*
 * Starts the service: main hands its command-line arguments to Spring Boot, which builds the
 * context from the annotated class without the excluded auto-configurations.
 */
package de.braretix.authorization

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.security.oauth2.server.servlet.OAuth2AuthorizationServerAutoConfiguration
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration
import org.springframework.boot.runApplication

/**
 * The endpoints here are internal and there is no security configuration, so Spring Boot's
 * security and authorization-server auto-configurations, which would put a login in front of them
 * or stop the start, are left out.
 */
@SpringBootApplication(exclude = [SecurityAutoConfiguration::class, OAuth2AuthorizationServerAutoConfiguration::class])
class AuthorizationApplication

fun main(args: Array<String>) {
    // The spread operator passes each argument separately to runApplication's vararg parameter.
    runApplication<AuthorizationApplication>(*args)
}
