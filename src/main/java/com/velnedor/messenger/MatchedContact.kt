/*
 * Module-internal pairing of a device contact with a Profile value.
 */
package com.velnedor.messenger

internal data class MatchedContact(
    val contact: DeviceContact,
    val profile: Profile
)
