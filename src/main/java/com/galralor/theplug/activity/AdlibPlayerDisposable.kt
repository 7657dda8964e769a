/*
 * Releases the MediaPlayer held in the state when its Compose effect is disposed; a null value is
 * skipped.
 */
package com.galralor.theplug.activity

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class AdlibPlayerDisposable(
    private val adlibPlayer: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        adlibPlayer.value?.release()
    }
}
