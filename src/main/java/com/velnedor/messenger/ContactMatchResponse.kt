/*
 * Serializable list of contact matches; a missing matches field decodes as empty.
 */
package com.velnedor.messenger

import kotlinx.serialization.Serializable

@Serializable
data class ContactMatchResponse(
    val matches: List<ContactMatch> = emptyList()
)
