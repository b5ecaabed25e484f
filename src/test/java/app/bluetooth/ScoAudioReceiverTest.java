/*
 * Checks under Robolectric that ScoAudioReceiver, registered with its own filter, is the only
 * receiver matched by an SCO audio state broadcast and matches no unrelated broadcast. It also
 * checks that the receiver ends not connected when a connected broadcast is followed by one with
 * no state extra.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoAudioReceiverTest {

    @Test
    public void receivesOnlyTheScoAudioStateBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        ScoAudioReceiver receiver = new ScoAudioReceiver(app);
        app.registerReceiver(receiver, receiver.getFilter());

        Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(1, shadowOf(app).getReceiversForIntent(sco).size());
        assertTrue(shadowOf(app).getReceiversForIntent(sco).contains(receiver));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_LOW)));

        app.sendBroadcast(sco);
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        // Sent broadcasts wait on the main looper. Idling it delivers both, in the order sent,
        // before the state is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(receiver.getScoConnected());
    }
}
