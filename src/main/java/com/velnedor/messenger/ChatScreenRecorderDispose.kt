/*
 * Disposes recording state by stopping and releasing any recorder and deleting any pending voice
 * file.
 */
package com.velnedor.messenger

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

internal class ChatScreenRecorderDispose(
    private val recorderState: MutableState<MediaRecorder?>,
    private val pendingVoiceFileState: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Errors from stop are swallowed so that release and file deletion still run.
        try {
            recorderState.value?.stop()
        } catch (e: Exception) {
        }
        recorderState.value?.release()
        pendingVoiceFileState.value?.delete()
    }
}
