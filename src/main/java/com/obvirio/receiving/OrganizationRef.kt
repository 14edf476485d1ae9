/*
 * Holds an organization's id and display name, parsed from login answers.
 */
package com.obvirio.receiving

data class OrganizationRef(val id: String, val name: String)
