/*
 * Engine stand-in (not the real engine): the audio files of the recording and playback stand-ins. A
 * recording is written as a WAV file of silence (8 kHz, 16-bit mono) as long as the recording ran; the
 * playback stand-in takes a file's length from its WAV header.
 */
package cz.dorvezo.stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class Wav {
    private static final int RATE = 8000;
    private static final int BYTES_PER_SECOND = RATE * 2;
    private static final int HEADER = 44;

    private Wav() {
    }

    /** Writes an empty recording; false when the file cannot be written. */
    static boolean create(File file) {
        return write(file, 0);
    }

    /** Gives the recording its length: {@code millis} of silence. */
    static boolean finish(File file, long millis) {
        return write(file, millis * BYTES_PER_SECOND / 1000);
    }

    private static boolean write(File file, long dataBytes) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        ByteBuffer header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataBytes));
        header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        header.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(BYTES_PER_SECOND);
        header.putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(HEADER + dataBytes);
            out.seek(0);
            out.write(header.array());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Length in milliseconds of a WAV stream; null for anything else. */
    static Integer durationMillis(InputStream stream) {
        if (stream == null)
            return null;
        try {
            DataInputStream in = new DataInputStream(stream);
            byte[] id = new byte[4];
            in.readFully(id);
            int riffSize = littleInt(in);
            byte[] wave = new byte[4];
            in.readFully(wave);
            if (!"RIFF".equals(ascii(id)) || !"WAVE".equals(ascii(wave)) || riffSize < 4)
                return null;
            long byteRate = 0;
            while (true) {
                in.readFully(id);
                long size = littleInt(in) & 0xffffffffL;
                if ("data".equals(ascii(id)))
                    return byteRate > 0 ? (int) (size * 1000 / byteRate) : null;
                byte[] body = new byte[(int) (size + (size & 1))];
                in.readFully(body);
                if ("fmt ".equals(ascii(id)) && size >= 12)
                    byteRate = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(8) & 0xffffffffL;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static int littleInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static String ascii(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
