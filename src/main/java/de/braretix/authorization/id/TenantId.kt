/*
 * Wraps a tenant id string and gives its two text forms: the bare value, and a type-tagged form
 * that is compared against token claims.
 */
package de.braretix.authorization.id

/**
 * A tenant's id; its string form is the bare value, so it can be part of a client id.
 */
data class TenantId(val value: String) {
    companion object {
        /**
         * The claim name under which the tenant goes into a token's metadata.
         */
        const val jsonKey = "tenantId"
    }

    /**
     * The value tagged with its type, e.g. `TenantId:acme`.
     */
    fun toTypedString() = "${TenantId::class.simpleName}:$value"

    override fun toString() = value
}
