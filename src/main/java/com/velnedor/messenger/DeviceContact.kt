/*
 * Module-internal pairing of a contact name with one phone string.
 */
package com.velnedor.messenger

internal data class DeviceContact(
    val name: String,
    val phone: String
)
