package com.velnedor.messenger

import kotlinx.serialization.Serializable

/**
 * Token session together with the authenticated user.
 */
@Serializable
data class AuthResponse(
    val session: AuthTokenSession,
    val user: AuthUser
)
