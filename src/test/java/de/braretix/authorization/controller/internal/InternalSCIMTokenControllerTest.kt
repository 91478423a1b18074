/*
 * Exercises the internal SCIM token endpoint end to end through MockMvc on the full application
 * context, then checks the stored state through the client repository and the authorization
 * service. Each test uses its own tenant id, so tests that share a database never see each other's
 * clients or tokens.
 */
package de.braretix.authorization.controller.internal

import com.jayway.jsonpath.JsonPath

import java.time.Duration
import java.time.Instant

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.HttpMethod
import org.springframework.http.HttpMethod.DELETE
import org.springframework.http.HttpMethod.GET
import org.springframework.http.HttpMethod.POST
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

@SpringBootTest
@AutoConfigureMockMvc
class InternalSCIMTokenControllerTest(
    @param:Autowired val mockMvc: MockMvc,
    @param:Autowired val clientRepository: RegisteredClientRepository,
    @param:Autowired val oauth2AuthorizationService: OAuth2AuthorizationService,
) {
    /**
     * Sends tenantId as a query parameter, fails the test on any status other than 200, and
     * returns the raw response body.
     */
    private fun call(method: HttpMethod, tenantId: String): String =
        mockMvc.perform(request(method, "/internal/scim/token").param("tenantId", tenantId))
            .andExpect(status().isOk).andReturn().response.contentAsString

    private fun tokenValue(json: String): String = JsonPath.read(json, "$.value")

    /**
     * Clients are looked up by the SCIM_ prefix plus the tenant; null means no client exists.
     */
    private fun registeredClientId(tenantId: String) = clientRepository.findByClientId("SCIM_$tenantId")?.id

    @Test
    fun `POST creates the tenant's client and issues a 64-character token that expires in 365 days`() {
        val before = Instant.now()
        val json = call(POST, tenantId = "issue")
        val expiresAt = Instant.parse(JsonPath.read(json, "$.expiresAt"))

        assertThat(registeredClientId("issue")).isNotNull()
        assertThat(tokenValue(json)).matches("[A-Za-z0-9_-]{64}")
        // The bounds are taken before the request and after its response, so the expiry must fall
        // 365 days after some moment during the call.
        assertThat(expiresAt).isBetween(before + Duration.ofDays(365), Instant.now() + Duration.ofDays(365))
    }

    @Test
    fun `GET returns the tenant's current token and never another tenant's`() {
        val issued = call(POST, tenantId = "read-a")
        call(POST, tenantId = "read-b")

        // The whole JSON body, value and expiry, must equal what POST returned.
        assertThat(call(GET, tenantId = "read-a")).isEqualTo(issued)
    }

    @Test
    fun `a second POST replaces the token on the same client and the old value stops resolving`() {
        val first = tokenValue(call(POST, tenantId = "replace"))
        val client = registeredClientId("replace")
        val second = tokenValue(call(POST, tenantId = "replace"))

        assertThat(tokenValue(call(GET, tenantId = "replace"))).isEqualTo(second).isNotEqualTo(first)
        // Passing null as the token type searches every token kind, so the old value must not
        // resolve as any token.
        assertThat(oauth2AuthorizationService.findByToken(first, null)).isNull()
        assertThat(oauth2AuthorizationService.findByToken(second, null)).isNotNull()
        // The client id is unchanged, so the second POST reissues on the existing client instead
        // of recreating it.
        assertThat(registeredClientId("replace")).isEqualTo(client)
    }

    @Test
    fun `DELETE removes the client, so GET gives null, DELETE again succeeds and POST starts a new client`() {
        // An unknown tenant gives status 200 with an empty body, not an error.
        assertThat(call(GET, tenantId = "delete")).isEmpty()
        call(POST, tenantId = "delete")
        val client = registeredClientId("delete")

        call(DELETE, tenantId = "delete")
        assertThat(registeredClientId("delete")).isNull()
        assertThat(call(GET, tenantId = "delete")).isEmpty()
        // Deleting a tenant that has no client must still answer 200, because call checks the
        // status.
        call(DELETE, tenantId = "delete")

        assertThat(tokenValue(call(POST, tenantId = "delete"))).hasSize(64)
        // A different registered client id shows that the old client was not revived.
        assertThat(registeredClientId("delete")).isNotEqualTo(client)
    }

    @Test
    fun `a call without tenantId is refused with 400`() {
        for (method in listOf(POST, GET, DELETE)) {
            mockMvc.perform(request(method, "/internal/scim/token")).andExpect(status().isBadRequest)
        }
    }
}
