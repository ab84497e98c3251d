// Part of the iFlytek MSC speech SDK stand-in: the SDK saves the audio it records or synthesizes
// to the path the app names; with no audio here, half a second of silence is saved instead.
package com.iflytek.cloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class SilentWav {
    static void write(String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        int rate = 16000;
        int dataSize = rate; // 0.5 s of 16-bit mono samples
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataSize);
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(b.array());
            out.close();
        } catch (IOException e) {
            // Like the SDK, a path that cannot be written only loses the saved audio.
        }
    }
}
