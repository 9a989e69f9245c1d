/*
 * Describes an available app update, decoded with kotlinx.serialization.
 */
package com.velnedor.messenger

/**
 * Only notes may be absent; it then takes its default.
 */
@kotlinx.serialization.Serializable
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String = ""
)
