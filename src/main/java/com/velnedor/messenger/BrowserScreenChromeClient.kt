/*
 * Mirrors page titles into Compose state, with a fixed fallback title when null.
 */
package com.velnedor.messenger

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState

class BrowserScreenChromeClient(
    private val pageTitle: MutableState<String>
) : WebChromeClient() {
  override fun onReceivedTitle(view: WebView?, title: String?) {
    pageTitle.value = title ?: "QUN Браузер"
  }
}
