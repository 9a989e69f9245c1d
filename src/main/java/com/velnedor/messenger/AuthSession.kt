package com.velnedor.messenger

import kotlinx.serialization.Serializable

/**
 * Access token and user of a signed-in session; the refresh token is optional.
 */
@Serializable
data class AuthSession(
    val access_token: String,
    val user: AuthUser,
    val refresh_token: String? = null
)
