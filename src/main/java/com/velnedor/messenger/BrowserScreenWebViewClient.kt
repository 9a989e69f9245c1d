/*
 * Keeps Compose browser state in step with a WebView. Each page start and finish updates the
 * loading flag, the address and back availability, and a finished load also writes its URL into
 * the active tab's slot.
 */
package com.velnedor.messenger

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class BrowserScreenWebViewClient(
    private val loading: MutableState<Boolean>,
    private val address: MutableState<String>,
    private val canGoBack: MutableState<Boolean>,
    private val activeTab: MutableIntState,
    private val tabs: MutableState<List<String>>
) : WebViewClient() {
  /**
   * Returning false lets the WebView load every link itself.
   */
  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    loading.value = true
    url?.takeUnless(String::isBlank)?.let { address.value = it }
    canGoBack.value = view?.canGoBack() == true
  }

  override fun onPageFinished(view: WebView?, url: String?) {
    loading.value = false
    url?.takeUnless(String::isBlank)?.let { address.value = it }
    canGoBack.value = view?.canGoBack() == true
    // The bounds check stops an out-of-range active index from throwing. Assigning a copy gives
    // the state a new list to observe.
    if (url != null && activeTab.intValue < tabs.value.size && tabs.value[activeTab.intValue] != url) tabs.value = tabs.value.toMutableList().also { it[activeTab.intValue] = url }
  }
}
