/*
 * Turns an audio file into one loudness value per horizontal pixel of a waveform. The static
 * create method checks that the file exists and that its extension is supported, builds an
 * extractor, attaches the progress listener and then, on Jelly Bean or later, runs decodeFile.
 * decodeFile streams the first audio track through a MediaCodec decoder into a growing PCM buffer
 * and reads it back as little-endian 16-bit samples. It then fills the peak, block size and offset
 * arrays that the getters return. The listener can cancel decoding midway, and then the results
 * stay unset.
 */
package com.privoza.client.waveform;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * audio file to audio sample data
 */
public class WaveformExtractor {

    /**
     * Called with consumed input bytes divided by file size after each chunk is queued to the
     * decoder; returning false stops decoding at once.
     */
    public interface ProgressListener {
        boolean onProgress(double completion);
    }
    /**
     * Thrown by decodeFile when no track in the file has a MIME type starting with "audio/".
     */
    public class AudioTrackException extends Exception {
        public AudioTrackException(String s) {
            super(s);
        }
    }

    private int sampleRate;
    private int pixelCount;
    private int channelCount;
    /**
     * Number of decoded frames; each frame holds one 16-bit sample per channel.
     */
    private int frameCount;
    /**
     * One value per pixel: the square root of the largest channel-averaged absolute sample in that
     * pixel's frames.
     */
    private int[] peaks;
    /**
     * Estimated bytes of the compressed file per pixel and the byte offset of each pixel, both
     * derived from the bitrate estimate.
     */
    private int[] blockSizes;
    private int[] offsets;
    /**
     * Estimated average bitrate of the file in kilobits per second.
     */
    private int bitrate;
    private ProgressListener progressListener = null;
    private String extension;
    private File file = null;
    /**
     * Raw decoded PCM bytes; samples is a short view over the same memory, so the two share
     * position-independent content.
     */
    private ByteBuffer pcmBuffer;
    private ShortBuffer samples;
    private int fileSize;

    /**
     * Returns null when the name has no extension or the extension is not in
     * getSupportedExtensions; below Jelly Bean the object comes back undecoded, so its counts are
     * zero and its arrays null.
     */
    public static WaveformExtractor create(String filename, ProgressListener listener)
            throws WaveformExtractor.AudioTrackException, IOException {
        WaveformExtractor waveformExtractor = null;
        File file = new File(filename);
        if (!file.exists()) {
            throw new FileNotFoundException(filename);
        }
        // The name is lowercased before splitting, so "Clip.MP3" gives ["clip", "mp3"]; a name
        // with no dot gives one component and null.
        String[] components = file.getName().toLowerCase().split("\\.");
        if (components.length < 2) {
            return null;
        }
        if (Arrays.asList(getSupportedExtensions()).contains(components[components.length - 1])) {
            waveformExtractor = new WaveformExtractor();
            waveformExtractor.setProgressListener(listener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                waveformExtractor.decodeFile(file);
            }
        }
        return waveformExtractor;
    }

    public static String[] getSupportedExtensions() {
        return new String[] {"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg"};
    }

    private void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * extract audio sample data
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void decodeFile(File inputFile)
            throws WaveformExtractor.AudioTrackException, IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        file = inputFile;
        // Unlike create, this split uses the whole path and keeps the original case.
        String[] components = file.getPath().split("\\.");
        extension = components[components.length - 1];
        // Used both as the progress denominator and in the bitrate estimate.
        fileSize = (int)file.length();
        extractor.setDataSource(file.getPath());
        MediaFormat format = null;
        String mime = null;
        int trackCount = extractor.getTrackCount();
        int trackIndex;
        // The first track whose MIME type starts with "audio/" is selected; format and mime keep
        // the values of that track.
        for (trackIndex = 0; trackIndex < trackCount; trackIndex++) {
            format = extractor.getTrackFormat(trackIndex);
            mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                extractor.selectTrack(trackIndex);
                break;
            }
        }
        // The loop only reaches trackCount when no audio track caused a break.
        if (trackIndex == trackCount) {
            throw new WaveformExtractor.AudioTrackException(
                    "No audio track found in " + file);
        }

        channelCount= format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // Duration is in microseconds, rounded to frames: 3,000,000 µs at 44100 Hz gives 132300
        // frames. The loop below stops once this many frames are decoded.
        int estimatedFrameCount = (int) (format.getLong(MediaFormat.KEY_DURATION)
                / 1000000.f * sampleRate + 0.5f);

        codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, null, null, 0);
        codec.start();

        byte[] data = null;
        int maxChunkSize = 0;

        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();


        // The buffer starts at 1 MiB and is replaced by a larger one whenever a decoded chunk does
        // not fit.
        pcmBuffer = ByteBuffer.allocate(1048576);

        Boolean firstSampleData = true;

        int consumedBytes = 0;
        boolean sawInputEOS = false;
        while (true) {

            // Both dequeue calls wait at most 100 µs, so input feeding and output draining take
            // turns in the same loop.
            int inputIndex = codec.dequeueInputBuffer(100);

            if (!sawInputEOS && inputIndex >= 0) {
                int size = extractor.readSampleData(inputBuffers[inputIndex], 0);

                // A 2-byte first sample of an AAC track is skipped without being queued to the
                // codec, but it still counts toward consumedBytes.
                if (firstSampleData &&
                        format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_AAC) &&
                        size == 2) {
                    extractor.advance();
                    consumedBytes += size;
                } else {
                    // A negative size means the extractor has no more samples, so an empty buffer
                    // flagged end-of-stream is queued once.
                    if (size < 0) {
                        codec.queueInputBuffer(
                                inputIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                    } else {
                        codec.queueInputBuffer(
                                inputIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                        consumedBytes += size;
                        if (progressListener != null) {
                            // On cancel the codec and extractor are released and the method
                            // returns before frameCount, samples and peaks are set.
                            if (!progressListener.onProgress(consumedBytes /
                                    (float) fileSize)) {
                                extractor.release();
                                codec.stop();
                                codec.release();
                                return ;
                            }
                        }

                    }
                }
                firstSampleData = false;
            }

            int outputIndex = codec.dequeueOutputBuffer(info,100);
            if (outputIndex >= 0 && (info.size > 0)) {

                // The copy array is reused and reallocated only when a chunk is larger than any
                // before it.
                if (maxChunkSize < info.size) {
                    maxChunkSize = info.size;
                    data = new byte[maxChunkSize];
                }
                codecOutputBuffers[outputIndex].get(data, 0, info.size);
                ((Buffer) codecOutputBuffers[outputIndex]).clear();
                // New capacity projects the final size from the share of the file consumed so far,
                // plus 20%: 1 MiB decoded from 100 KB of a 1 MB file gives about 12 MiB. It is
                // raised to at least the chunk size plus 5 MiB beyond the current position.
                if (this.pcmBuffer.remaining() < info.size) {
                    int position = this.pcmBuffer.position();
                    int newSize = (int) (position * (1.0 * this.fileSize / consumedBytes) * 1.2);
                    if (newSize - position < info.size + 5 * (1024 * 1024)) {
                        newSize = position + info.size + 5 * (1024 * 1024);
                    }
                    ByteBuffer newDecodedBytes = null;

                    // Allocation is tried up to ten times; if all fail, decoding ends and only the
                    // PCM already stored is used.
                    int retry = 10;
                    while (retry > 0) {
                        try {
                            newDecodedBytes = ByteBuffer.allocate(newSize);
                            break;
                        } catch (java.lang.OutOfMemoryError oome) {
                            retry--;
                        }
                    }
                    if (retry == 0) {
                        break;
                    }
                    ((Buffer) this.pcmBuffer).rewind();
                    newDecodedBytes.put(this.pcmBuffer);
                    this.pcmBuffer = newDecodedBytes;
                    ((Buffer) this.pcmBuffer).position(position);
                }
                this.pcmBuffer.put(data, 0, info.size);
                codec.releaseOutputBuffer(outputIndex, false);

            } else if (outputIndex ==
                    MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = codec.getOutputBuffers();
            }

            // info holds the flags of the last dequeued output buffer, so this ends the loop once
            // the decoder reports end-of-stream.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }

            // Decoded frames equal bytes divided by channels times 2 bytes per sample.
            if (this.pcmBuffer.position() / (this.channelCount * 2) >= estimatedFrameCount) {
                break;
            }
        }
        this.frameCount = this.pcmBuffer.position() / (this.channelCount * 2);

        ((Buffer) this.pcmBuffer).rewind();
        // The byte order must be set before asShortBuffer, because the view takes the order that
        // is in force when it is created.
        this.pcmBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.samples = this.pcmBuffer.asShortBuffer();
        // File bits divided by duration in seconds (frameCount / sampleRate), in kbps: 1,000,000
        // bytes over 441000 frames at 44100 Hz (10 s) gives 800.
        this.bitrate = (int) (this.fileSize * 8 * ((float)this.sampleRate/this.frameCount) / 1000.0F);

        extractor.release();
        codec.stop();
        codec.release();

        // Rounds up, so a partial last pixel still gets a value: 1000 frames at 128 per pixel
        // gives 8 pixels.
        pixelCount = frameCount / getSamplesPerPixel();
        if (frameCount % getSamplesPerPixel() != 0) {
            this.pixelCount++;
        }
        peaks = new int[pixelCount];
        blockSizes= new int[pixelCount];
        offsets = new int[pixelCount];

        // Bytes per second of the compressed file times the seconds one pixel covers: 128 kbps
        // with 128 frames at 44100 Hz gives about 46 bytes.
        int blockSize = (int) ((this.bitrate* 1000/8) *
                ((float) getSamplesPerPixel()/ this.sampleRate));
        for (int i = 0; i < pixelCount; i++) {
            // Samples are read sequentially across all pixels; once the view is exhausted, missing
            // samples add nothing to the sum.
            int maxPeak = -1;
            for (int j = 0; j < getSamplesPerPixel(); j++) {
                int sum = 0;
                for (int k = 0; k < channelCount; k++) {
                    if (samples.remaining() > 0) {
                        sum = sum + Math.abs(samples.get());
                    }
                }
                sum = sum / channelCount;
                if (maxPeak < sum) {
                    maxPeak = sum;
                }
            }
            // The square root compresses the range, so a full-scale 32767 becomes 181.
            peaks[i] = (int) Math.sqrt(maxPeak);
            blockSizes[i] = blockSize;
            offsets[i] = (int) ((this.bitrate* 1000/8) * i * ((float)getSamplesPerPixel()/ this.sampleRate));
        }
        ((Buffer) this.samples).rewind();
    }

    /**
     * Resets the buffer's position and limit but keeps its memory; drops the listener reference.
     */
    public void release() {
        if (this.pcmBuffer != null) {
            ((Buffer) this.pcmBuffer).clear();
        }
        progressListener = null;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getPixelCount() {
        return pixelCount;
    }

    /**
     * Scales 64 frames per pixel at 22050 Hz to the actual rate: 44100 Hz gives 128, and 8000 Hz
     * gives 23 after integer division.
     */
    public int getSamplesPerPixel() {
        return sampleRate * 64 / 22050;
    }

    public int[] getPeaks() {
        return peaks;
    }

}
