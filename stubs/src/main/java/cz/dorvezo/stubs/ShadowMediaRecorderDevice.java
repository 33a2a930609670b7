// Device stand-in for android.media.MediaRecorder (the video encoder): Robolectric's ShadowMediaRecorder keeps
// the recorder's settings and states; this adds what only a device gives, the recording. stop() writes a
// plain MP4 file (its "ftyp" header, no frames) to the output path that was set.
package cz.dorvezo.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorderDevice extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (getOutputPath() == null)
            return;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[] {0, 0, 0, 20});
            out.write("ftypisom".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[] {0, 0, 2, 0});
            out.write("isom".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + getOutputPath(), e);
        }
    }
}
