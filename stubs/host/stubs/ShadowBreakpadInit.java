package stubs;

import com.tordenix.rum.capture.nativecrash.BreakpadInit;
import com.tordenix.rum.capture.nativecrash.NativeCrashInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native crash library (Breakpad, which cannot be had here), as a Robolectric
 * shadow. initBreakpadNative keeps the dump directory. A stand-in dump is a text file: the crash
 * time in seconds, the reason, the crashing thread, then one stack frame a line; minidumpCallback
 * reads it into a NativeCrashInfo (null when it cannot be read).
 */
@Implements(BreakpadInit.class)
public class ShadowBreakpadInit {
    public static volatile String dumpPath;

    @Implementation
    protected static void initBreakpadNative(String path) {
        dumpPath = path;
    }

    @Implementation
    protected static NativeCrashInfo minidumpCallback(String file) {
        try {
            List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
            return new NativeCrashInfo(Long.parseLong(lines.get(0).trim()), lines.get(1), lines.subList(3, lines.size()),
                    lines.get(2));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
