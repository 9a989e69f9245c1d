/*
 * Session tokens and user data, decoded with kotlinx.serialization.
 */
package com.velnedor.messenger

/**
 * A missing refresh_token decodes as null.
 */
@kotlinx.serialization.Serializable
data class RefreshedSession(
    val access_token: String,
    val refresh_token: String? = null,
    val user: AuthUser
)
