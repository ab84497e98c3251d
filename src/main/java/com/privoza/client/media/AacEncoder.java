/*
 * Encodes raw PCM audio that follows a 44-byte WAV header into mono AAC LC at 16 kHz and 64
 * kbit/s, using the platform's MediaCodec encoder. encodeToM4a feeds the codec in a loop and hands
 * each encoded frame to a MediaMuxer to produce an MP4 container. encodeToAdts instead writes each
 * frame to a plain file behind a 7-byte header built by writeAdtsHeader. Both methods read the
 * input in chunks of up to 4096 bytes and signal end of stream to the codec on the last chunk.
 * Both then drain output until the codec returns a buffer flagged end of stream, and neither keeps
 * state between calls.
 */
package com.privoza.client.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.privoza.client.util.ErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AacEncoder {

    /**
     * Throws IOException from opening or reading the input or from creating the muxer; the codec
     * and muxer are stopped and released only after the drain loop ends normally.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void encodeToM4a(String inputPath, String outputPath) throws IOException {
        File inputFile = new File(inputPath);
        FileInputStream inputStream = new FileInputStream(inputFile);
        // skip the 44-byte WAV header
        inputStream.skip(44);

        MediaMuxer mux = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");

        // The timestamp computation below also assumes the single channel and the 16000 sample
        // rate set here.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 16000);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        // Uses the array-based buffer API, where the ids returned by dequeueInputBuffer and
        // dequeueOutputBuffer index these arrays.
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean isInputDone = false;
        int inPcmChunkSize = 4096;
        byte[] pcmReadBuffer = new byte[inPcmChunkSize];
        // Replaced when INFO_OUTPUT_FORMAT_CHANGED gives the real track index; the muxer accepts
        // no samples before addTrack and start have run.
        int trackIndex = 0;
        int pcmDataPointer = 0;
        // Presentation time in microseconds of the next chunk, derived from the number of bytes
        // queued so far.
        double playTime = 0;
        while (true) {
            int inputBufIndex = 0;
            // Feeds input buffers until the codec has none free within the 50 ms timeout (-1,
            // MediaCodec's try-again-later code) or the input is exhausted; the drain loop below
            // then runs.
            while (inputBufIndex != -1 && !isInputDone) {
                inputBufIndex = codec.dequeueInputBuffer(50000);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                    inputBuffer.clear();
                    // After clear() the limit equals the capacity, so each read takes at most 4096
                    // bytes and never overfills the codec buffer.
                    int readCount = Math.min(inPcmChunkSize, inputBuffer.limit());
                    int len = inputStream.read(pcmReadBuffer, 0, readCount);
                    // At end of file an empty buffer carries only the end-of-stream flag, stamped
                    // with the time just after the last sample.
                    if (len == -1) {
                        isInputDone = true;
                        long timeUs = (long) playTime;
                        codec.queueInputBuffer(inputBufIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        pcmDataPointer += len;
                        inputBuffer.put(pcmReadBuffer, 0, len);
                        codec.queueInputBuffer(inputBufIndex, 0, len, (long) playTime, 0);
                        // Treats every two bytes as one sample at 16000 per second: after 4096
                        // bytes, 2048 samples give 1000000 * 2048 / 16000 = 128000 µs. It is
                        // updated after queueing, so the first chunk is stamped 0 and the second
                        // 128000.
                        playTime = ((1000000L * (pcmDataPointer / 2)) / 16000);
                    }
                }
            }

            int outputBufferIndex = 0;
            // Drains output until a dequeue times out and returns -1; the format-change code and
            // other negative codes keep the loop going.
            while (outputBufferIndex != -1) {
                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 50000);
                if (outputBufferIndex >= 0) {
                    ByteBuffer encodedData = outputBuffers[outputBufferIndex];
                    // Narrows the buffer to the region the codec reported for this frame.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    // Codec config data with a non-zero size is released without being written to
                    // the muxer.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && bufferInfo.size != 0) {
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                    } else {
                        mux.writeSampleData(trackIndex, outputBuffers[outputBufferIndex], bufferInfo);
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // This must happen before any writeSampleData call, because the muxer cannot
                    // take samples until it has a track and is started.
                    trackIndex = mux.addTrack(codec.getOutputFormat());
                    mux.start();
                }
            }
            int prog = (int) Math.round((float) pcmDataPointer / (inputFile.length() - 44) * 100.0);
            // The loop ends only when the last dequeued buffer's flags include end-of-stream.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
        }

        // mux.stop finalizes the MP4 file, so it has to run after the last sample has been
        // written.
        inputStream.close();
        codec.stop();
        codec.release();
        mux.stop();
        mux.release();
    }

    // 7-byte ADTS header: AAC LC, 16 kHz, mono
    private static void writeAdtsHeader(byte[] adtsHeader, int aacFrameSize) {
        // aacFrameSize must be the whole packet length, header included; it is split across bytes
        // 3 to 5, and the other bytes are fixed for this stream format.
        adtsHeader[0] = (byte) 0xFF;
        adtsHeader[1] = (byte) 0xF9;
        adtsHeader[2] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6) + (8 << 2) + (1 >> 2));
        adtsHeader[3] = (byte) (((1 & 3) << 6) + (aacFrameSize >> 11));
        adtsHeader[4] = (byte) ((aacFrameSize & 0x7FF) >> 3);
        adtsHeader[5] = (byte) (((aacFrameSize & 7) << 5) + 0x1F);
        adtsHeader[6] = (byte) 0xFC;
    }

    /**
     * Returns the output path on success, or null when anything throws; the exception goes to
     * ErrorHandler and is not rethrown.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static String encodeToAdts(String inputPath, String outputPath) {
        String ret = null;
        try {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 16000);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            codec.start();

            FileInputStream inputStream = new FileInputStream(inputPath);
            // skip the 44-byte WAV header
            inputStream.skip(44);
            File outFile = new File(outputPath);
            FileOutputStream outputStream = new FileOutputStream(outFile);

            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int sampleSize = 0;
            boolean sawInputEOS = false;
            byte[] pcmReadBuffer = new byte[1024 * 4];
            do {
                long presentationTimeUs = 0;

                // Each pass tries once to queue input and once to take output, waiting up to 50 ms
                // for each.
                int index = codec.dequeueInputBuffer(50000);

                if (index >= 0) {
                    ByteBuffer buffer = inputBuffers[index];
                    buffer.clear();
                    // The request is capped at the buffer's capacity so the data fits the codec
                    // buffer; at end of file read returns -1.
                    sampleSize = inputStream.read(pcmReadBuffer, 0, Math.min(pcmReadBuffer.length, buffer.capacity()));
                    // Any read shorter than the requested length counts as the last chunk. Its data is
                    // queued together with the end-of-stream flag.
                    if (sampleSize < Math.min(pcmReadBuffer.length, buffer.capacity())) {
                        sawInputEOS = true;
                    }
                    // A -1 result queues an empty end-of-stream buffer, while a positive short
                    // read queues its data already flagged: with 1000 bytes left, sampleSize 1000
                    // < 4096 sends those bytes with the flag.
                    if (sampleSize > 0) {
                        buffer.put(pcmReadBuffer, 0, sampleSize);
                        codec.queueInputBuffer(index, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    } else {
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }

                index = codec.dequeueOutputBuffer(bufferInfo, 50000);

                if (index >= 0) {
                    // Config buffers are not written; continue jumps to the do-while condition,
                    // which reads these same flags, so the loop goes on.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        continue;
                    } else {
                        int outBitsSize = bufferInfo.size;
                        // Example: a 300-byte AAC frame gives a 307-byte packet, and that full
                        // length is what the header records.
                        int outPacketSize = outBitsSize + 7;    // 7 is ADTS size
                        ByteBuffer outBuf = outputBuffers[index];

                        outBuf.position(bufferInfo.offset);
                        outBuf.limit(bufferInfo.offset + outBitsSize);

                        try {
                            byte[] data = new byte[outPacketSize];
                            writeAdtsHeader(data, outPacketSize);

                            // The payload goes right after the 7 header bytes, and the position is
                            // then reset to the frame's start.
                            outBuf.get(data, 7, outBitsSize);
                            outBuf.position(bufferInfo.offset);
                            outputStream.write(data, 0, data.length);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }

                        outBuf.clear();
                        codec.releaseOutputBuffer(index, false);
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The output buffer array can change on this event, so it is fetched again
                    // before the next index is used.
                    outputBuffers = codec.getOutputBuffers();
                }

                // The codec is shut down here because break skips the loop condition; both streams
                // are closed after the loop.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    codec.flush();
                    codec.stop();
                    codec.release();
                    break;
                }
            } while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);

            inputStream.close();
            outputStream.flush();
            outputStream.close();

            ret = outFile.getPath();
        } catch (Exception e) {
            ErrorHandler.reportThrowable(e);
        }
        return ret;
    }
}
