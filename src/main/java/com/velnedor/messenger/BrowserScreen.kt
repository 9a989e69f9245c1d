/* The in-app browser: tabs, address, navigation over one WebView, and the agent switch. */
package com.velnedor.messenger

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import com.velnedor.messenger.ComposableSingletonsBrowserScreen as Labels
import java.net.URLEncoder

private const val HOME_PAGE = "https://duckduckgo.com/"

internal fun browserUrl(input: String): String = input.trim().let {
    if ("://" in it) it else if ('.' in it && ' ' !in it) "https://$it" else HOME_PAGE + "?q=" + URLEncoder.encode(it, "UTF-8")
}

@Composable
internal fun BrowserScreen(session: AuthSession, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tabs = remember { mutableStateOf(listOf(HOME_PAGE)) }
    val activeTab = remember { mutableIntStateOf(0) }
    val address = remember { mutableStateOf(HOME_PAGE) }
    val loading = remember { mutableStateOf(false) }
    val canGoBack = remember { mutableStateOf(false) }
    val pageTitle = remember { mutableStateOf("QUN Браузер") }
    val agentBusy = remember { mutableStateOf(false) }
    val agentError = remember { mutableStateOf<String?>(null) }
    val agentToken = remember { mutableStateOf(storedValue(context, "agent_token")) }
    val agentStatus = remember { mutableStateOf(if (agentToken.value != null) "ИИ-управление подключено" else "ИИ-управление отключено") }
    var webView by remember { mutableStateOf<WebView?>(null) }
    fun open(url: String) { address.value = url; webView?.loadUrl(url) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(Navy), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack, content = Labels.titleLabel)
            Text(pageTitle.value, Modifier.weight(1f), color = Color.White, maxLines = 1)
            TextButton({ tabs.value = tabs.value + HOME_PAGE; activeTab.intValue = tabs.value.lastIndex; open(HOME_PAGE) }, content = Labels.addTabLabel)
        }
        Row {
            tabs.value.forEachIndexed { index, url ->
                TextButton({ activeTab.intValue = index; open(url) }) {
                    Text(url.substringAfter("://").take(16), fontWeight = if (index == activeTab.intValue) FontWeight.Bold else null, color = Navy)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(address.value, { address.value = it }, Modifier.weight(1f), placeholder = Labels.addressPlaceholder, singleLine = true)
            TextButton({ open(browserUrl(address.value)) }, content = Labels.openButtonLabel)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ webView?.goBack() }, enabled = canGoBack.value, content = Labels.backArrow)
            TextButton({ webView?.goForward() }, content = Labels.forwardArrow)
            TextButton({ webView?.reload() }, content = Labels.reloadIcon)
            if (loading.value) CircularProgressIndicator(Modifier.size(20.dp))
            Text(agentStatus.value, Modifier.weight(1f).padding(start = 8.dp), color = Navy)
            Switch(agentToken.value != null, { scope.launch { connectAgent(session.access_token, context, agentBusy, agentError, agentToken, agentStatus) } }, enabled = !agentBusy.value)
        }
        agentError.value?.let { Text(it, color = Color.Red) }
        AndroidView({
            WebView(it).apply {
                settings.javaScriptEnabled = true
                webViewClient = BrowserScreenWebViewClient(loading, address, canGoBack, activeTab, tabs)
                webChromeClient = BrowserScreenChromeClient(pageTitle)
                loadUrl(tabs.value[activeTab.intValue])
                webView = this
            }
        }, Modifier.weight(1f).fillMaxWidth())
    }
}
