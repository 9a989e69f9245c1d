/* Device contacts matched on the server: chat with those on QUN, invite the others. */
package com.velnedor.messenger

import android.Manifest
import android.content.*
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.*
import com.velnedor.messenger.ComposableSingletonsMainActivity as Labels

private const val INVITATION = "Привет! Я пишу в QUN — установи его, чтобы переписываться со мной."

internal fun readContacts(context: Context): List<DeviceContact> =
    context.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, Phone.DISPLAY_NAME)?.use { cursor ->
        generateSequence { if (cursor.moveToNext()) DeviceContact(cursor.getString(0) ?: "", cursor.getString(1) ?: "") else null }.toList()
    } ?: emptyList()

@Composable
internal fun ContactsScreen(session: AuthSession, selected: MutableState<Pair<String, Profile>?>, onError: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var granted by remember { mutableStateOf(context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) }
    var contacts by remember { mutableStateOf(listOf<DeviceContact>()) }
    var matched by remember { mutableStateOf(listOf<MatchedContact>()) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        if (!it) onError("Нет доступа к контактам")
    }
    LaunchedEffect(granted) {
        if (!granted) return@LaunchedEffect permission.launch(Manifest.permission.READ_CONTACTS)
        contacts = withContext(Dispatchers.IO) { readContacts(context) }
        try {
            val matches = api.matchContacts(session.access_token, contacts.map { it.phone }).matches
            matched = contacts.mapNotNull { contact ->
                matches.firstOrNull { it.contact_phone == contact.phone }?.let { MatchedContact(contact, Profile(it.id, it.username, it.display_name)) }
            }
        } catch (e: Exception) {
            onError(e.message ?: "Не удалось сверить контакты")
        }
    }
    Column {
        TextButton(onBack, content = Labels.backChevron)
        LazyColumn {
            items(contacts) { contact ->
                val match = matched.firstOrNull { it.contact == contact }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(match?.profile?.title() ?: contact.name, color = Navy)
                        Text(contact.phone)
                    }
                    if (match != null) TextButton({ scope.launch { OpenMatchChat(session, match, onError, selected)() } }, content = Labels.writeButton)
                    else {
                        TextButton({ context.open(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${contact.phone.filter(Char::isDigit)}?text=${Uri.encode(INVITATION)}"))) }, content = Labels.whatsAppButton)
                        TextButton({ context.open(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, INVITATION), null)) }, content = Labels.otherWaysLabel)
                    }
                }
            }
        }
    }
}
