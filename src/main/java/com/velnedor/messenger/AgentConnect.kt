/*
 * Toggles the agent link. With no stored token, it pairs this device and saves the returned device
 * token; otherwise it disconnects and clears the token. The busy flag covers the whole call, and
 * the error is reset first, so the UI shows only the latest attempt.
 */
package com.velnedor.messenger

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun connectAgent(sessionToken: String, context: Context, agentBusy: MutableState<Boolean>, agentError: MutableState<String?>, agentToken: MutableState<String?>, agentStatus: MutableState<String>) {
  agentBusy.value = true
  agentError.value = null
  try {
    if (agentToken.value == null) {
      // Pairing takes two requests: a code is created, then exchanged with fixed device details
      // for a device token.
      val pairingCode = agentPost("/pult/create-pairing", JSONObject(), sessionToken).getString("pairingCode")
      val paired = agentPost("/pult/pair", JSONObject().put("pairingCode", pairingCode).put("deviceId", "qun-android-main").put("name", "QUN Android Browser").put("platform", "android").put("version", "0.18.0"), sessionToken)
      val deviceToken = paired.getString("deviceToken")
      saveAgentToken(context, deviceToken)
      agentToken.value = deviceToken
      agentStatus.value = "ИИ-управление подключено"
    } else {
      // A failed disconnect request still clears the local token
      runCatching { agentPost("/pult/disconnect", JSONObject().put("deviceId", "qun-android-main"), agentToken.value!!) }
      clearAgentToken(context)
      agentToken.value = null
      agentStatus.value = "ИИ-управление отключено"
    }
  } catch (e: Exception) {
    // Any pairing failure leaves the token unset, and a fixed message replaces a null one.
    agentError.value = e.message ?: "Не удалось подключить агента"
  } finally {
    agentBusy.value = false
  }
}
