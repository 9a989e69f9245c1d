/*
 * Serializable user record with a required id and an optional phone.
 */
package com.velnedor.messenger

import kotlinx.serialization.Serializable

@Serializable data class AuthUser(val id: String, val phone: String? = null)
