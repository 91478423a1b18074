/*
 * Wires Spring Authorization Server's JDBC client and authorization stores onto one JdbcTemplate
 * whose data source defers to Exposed. Inside an Exposed transaction, both stores read and write
 * through that transaction's connection, so their changes commit or roll back together with
 * Exposed's own statements. Outside one, they take pooled connections.
 */
package de.braretix.authorization.config

import java.sql.Connection
import javax.sql.DataSource

import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.DelegatingDataSource
import org.springframework.jdbc.datasource.SmartDataSource
import org.springframework.security.oauth2.server.authorization.JdbcOAuth2AuthorizationService
import org.springframework.security.oauth2.server.authorization.client.JdbcRegisteredClientRepository
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository

/**
 * Spring Authorization Server's JDBC stores of clients and authorizations, on the tables that its
 * own schema files create.
 */
@Configuration
class AuthorizationServerConfiguration {
    /**
     * Exposed's transaction manager does not bind its connection for JDBC code, so JDBC calls
     * are handed the current Exposed transaction's connection and run in that transaction.
     */
    @Bean
    fun jdbcTemplate(dataSource: DataSource) = JdbcTemplate(ExposedTransactionDataSource(dataSource))

    @Bean
    fun registeredClientRepository(jdbcTemplate: JdbcTemplate) = JdbcRegisteredClientRepository(jdbcTemplate)

    /**
     * The authorization service uses the client repository to resolve each stored row's registered
     * client id when it reads authorizations.
     */
    @Bean
    fun oauth2AuthorizationService(jdbcTemplate: JdbcTemplate, registeredClientRepository: RegisteredClientRepository) =
        JdbcOAuth2AuthorizationService(jdbcTemplate, registeredClientRepository)
}

/**
 * Inside an Exposed transaction, gives out that transaction's connection and leaves closing it to
 * Exposed; outside one, the pool's connections.
 */
class ExposedTransactionDataSource(dataSource: DataSource) : DelegatingDataSource(dataSource), SmartDataSource {
    /**
     * Evaluated afresh on every call. The current transaction is asked for only once Exposed's
     * manager is initialized; otherwise this is null, which sends calls to the pool.
     */
    private val exposedTransaction get() = TransactionManager.takeIf { it.isInitialized() }?.currentOrNull()

    override fun getConnection(): Connection =
        exposedTransaction?.connection?.connection as Connection? ?: super.getConnection()

    /**
     * Spring's JDBC code releases a connection only when this is true, so Exposed's connection
     * stays open for Exposed to commit and close.
     */
    override fun shouldClose(con: Connection) = exposedTransaction == null
}
