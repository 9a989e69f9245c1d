/* The chat with one person: messages, text, and voice recorded into the cache. */
package com.velnedor.messenger

import android.Manifest
import android.content.pm.PackageManager
import android.media.*
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.*
import kotlinx.coroutines.launch
import com.velnedor.messenger.ComposableSingletonsMainActivity as Labels
import java.io.File

@Composable
internal fun ChatScreen(session: AuthSession, me: Profile, conversationId: String, person: Profile, onError: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf(listOf<Message>()) }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val pendingVoiceFile = remember { mutableStateOf<File?>(null) }
    val voiceDurationSeconds = remember { mutableStateOf(0L) }
    var startedAt by remember { mutableStateOf(0L) }
    LaunchedEffect(conversationId) { refreshMessages(session, conversationId, onError, messages) }
    DisposableEffect(Unit) { ChatScreenRecorderDispose(recorder, pendingVoiceFile) }
    fun record() {
        val file = File.createTempFile("voice", ".m4a", context.cacheDir)
        @Suppress("DEPRECATION")
        recorder.value = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.path)
            prepare()
            start()
        }
        pendingVoiceFile.value = file
        startedAt = System.currentTimeMillis()
    }
    fun stop() {
        runCatching { recorder.value?.stop() }
        recorder.value?.release()
        recorder.value = null
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) record() else onError("Нет доступа к микрофону")
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack, content = Labels.backChevron)
            Text(person.title(), color = Navy, fontSize = 20.sp)
        }
        val items = messages.value
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(items.size, ChatScreenItemKey({ message: Message -> message.id }, items), ChatScreenItemContentType(ChatScreenNoContentType, items)) {
                ChatScreenItemContent(items, me, session, onError)(it)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            val file = pendingVoiceFile.value
            if (recorder.value != null) {
                Text("● Запись", color = Color.Red, modifier = Modifier.weight(1f))
                TextButton({ stop(); voiceDurationSeconds.value = (System.currentTimeMillis() - startedAt) / 1000 }, content = Labels.stopButton)
            } else if (file != null) {
                Text("Голосовое, ${voiceDurationSeconds.value} с", Modifier.weight(1f))
            } else {
                Field(draft, Labels.messageLabel, modifier = Modifier.weight(1f))
                TextButton({
                    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) record()
                    else permission.launch(Manifest.permission.RECORD_AUDIO)
                }, content = Labels.micIcon)
            }
            if (file != null) TextButton({ stop(); file.delete(); pendingVoiceFile.value = null }, content = Labels.cancelButton)
            if (recorder.value == null) TextButton({
                scope.launch {
                    if (file != null) sendVoiceMessage(session, conversationId, me, file, onError, sending, voiceDurationSeconds, pendingVoiceFile, messages)
                    else if (draft.value.isNotBlank()) sendTextMessage(session, conversationId, me, draft.value.trim(), onError, sending, draft, messages)
                }
            }, enabled = !sending.value, content = Labels.sendIcon)
        }
    }
}

@Composable
internal fun VoiceMessageBubble(accessToken: String, mediaId: String, seconds: Long, mine: Boolean, onError: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var playing by remember { mutableStateOf(false) }
    val color = if (mine) Color.White else Navy
    TextButton({
        scope.launch {
            try {
                val file = File(context.cacheDir, "play-$mediaId.m4a").apply { writeBytes(api.voice(accessToken, mediaId)) }
                MediaPlayer().apply {
                    setDataSource(file.path)
                    setOnCompletionListener { release(); playing = false }
                    prepare()
                    start()
                }
                playing = true
            } catch (e: Exception) {
                onError(e.message ?: "Не удалось воспроизвести")
            }
        }
    }) { Text("${if (playing) "■" else "▶"} %d:%02d".format(seconds / 60, seconds % 60), color = color) }
}
