/*
 * Stand-in for the app backend's media hosting (pictures, sounds, the intro video): placeholder
 * files made in code, served by server.Backend under /media/<name>. A PNG is one solid colour
 * chosen from the name; a WAV is half a second of silence; anything else (the intro video) is a
 * few fixed bytes.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Media {
    private static final ConcurrentHashMap<String, byte[]> cache = new ConcurrentHashMap<>();

    static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    static byte[] bytes(String name) {
        return cache.computeIfAbsent(name, Media::make);
    }

    private static byte[] make(String name) {
        if (name.endsWith(".png")) return png(0xFF000000 | (name.hashCode() & 0x7F7F7F) | 0x404040);
        if (name.endsWith(".wav")) return wav(8000 / 2);
        // a bare mp4 "ftyp" box
        return new byte[]{0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
    }

    static byte[] png(int argb) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** 8 kHz, 16-bit mono PCM silence. */
    static byte[] wav(int samples) {
        int dataLen = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataLen);
        return b.array();
    }
}
