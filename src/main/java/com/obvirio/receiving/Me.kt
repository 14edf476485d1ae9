/*
 * Holds the logged-in user, current organization and available organizations.
 */
package com.obvirio.receiving

data class Me(val username: String, val currentOrganizationId: String?, val organizations: List<OrganizationRef>)
