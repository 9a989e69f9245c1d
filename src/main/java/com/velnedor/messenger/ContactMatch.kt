/*
 * Serializable match tying a contact phone to an account id, names optional.
 */
package com.velnedor.messenger

import kotlinx.serialization.Serializable

@Serializable
data class ContactMatch(
    val contact_phone: String,
    val id: String,
    val username: String? = null,
    val display_name: String? = null
)
