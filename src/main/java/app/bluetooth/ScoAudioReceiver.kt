/*
 * Listens for ACTION_SCO_AUDIO_STATE_UPDATED broadcasts and branches on whether SCO audio became
 * connected or disconnected. The filter holds only that action, for use when registering this
 * receiver. On each branch, scoCallbacks is iterated without any action taken, so a broadcast
 * changes no state here.
 */
package app.bluetooth

import audio.ScoCallback
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import java.util.HashSet

class ScoAudioReceiver(val context: Context) : BroadcastReceiver() {
    val filter = IntentFilter()
    val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val scoCallbacks = HashSet<ScoCallback>()
    val pendingCallbacks = HashSet<ScoCallback>()
    var scoConnected = false
    var listener: ScoListener? = null

    init {
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Falls back to -1 when the intent lacks the extra, which matches neither branch, so such
        // broadcasts are ignored.
        val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
        when (state) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> for (callback in scoCallbacks) {
                // the registered callbacks take no action for this state
            }
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> for (callback in scoCallbacks) {
                // the registered callbacks take no action for this state
            }
        }
    }
}
