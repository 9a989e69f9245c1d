package com.velnedor.messenger

import kotlinx.serialization.Serializable

/**
 * Access token with an optional refresh token.
 */
@Serializable
data class AuthTokenSession(
    val access_token: String,
    val refresh_token: String? = null
)
