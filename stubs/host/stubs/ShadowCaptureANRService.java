package stubs;

import com.tordenix.rum.capture.anr.CaptureANRService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the ANR monitor's native library (which cannot be had here), as a Robolectric
 * shadow: its SIGQUIT handler always registers. A SIGQUIT is delivered by calling
 * {@code CaptureANRService.onSigQuitReceived()}.
 */
@Implements(CaptureANRService.class)
public class ShadowCaptureANRService {

    @Implementation
    protected static boolean registerSigQuitHandler() {
        return true;
    }
}
