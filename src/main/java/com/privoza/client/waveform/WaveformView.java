/*
 * Draws the peak envelope of an audio file as a shape mirrored around the vertical centre, with a
 * two-pixel playback cursor, and forwards touches, flings and pinch steps to a WaveformListener.
 * loadFileAsync builds a WaveformExtractor on a background thread and posts setSoundFile to the UI
 * thread, which smooths and normalises the peaks. onDraw turns them into barHeights for the
 * current height and draws the columns between start and end, scrolled by offset. While the
 * attached AudioPlayer plays and the view is not paused, each draw moves the cursor by elapsed
 * wall-clock time and invalidates again.
 */
package com.privoza.client.waveform;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.privoza.client.media.AudioPlayer;

public class WaveformView extends View {
    /**
     * Touch and fling callbacks are invoked without a null check, so a listener must be set before
     * the user touches the view.
     */
    public interface WaveformListener {
        public void onFling(float vx);

        public void onFrame();

        public void onTouchDown(float x);

        public void onTouchMove(float x);

        public void onTouchUp();

        public void onZoomIn();

        public void onZoomOut();
    }

    private float amplitudeScale;
    private AudioPlayer audioPlayer;

    /**
     * One value per drawn column after smoothing, normalisation and pairwise averaging; frames
     * above the upper histogram bound can give values above 1.
     */
    private double[] smoothedSamples;
    private int sampleRate;
    /**
     * Samples covered by one extractor peak; together with zoomFactor it converts between columns
     * and time.
     */
    private int samplesPerPixel;
    private boolean dataReady;

    private GestureDetector gestureDetector;
    /**
     * Pixel heights for the current view height; set to null whenever the samples or the scale
     * change, and rebuilt lazily in onDraw.
     */
    private int[] barHeights;
    /**
     * Column indices: offset is the first column at the left edge, playback is the cursor column,
     * and start to end is the half-open range that is drawn.
     */
    private int offset;
    private int playback;
    private int start;
    private int end;
    /**
     * Starts true so the redraw loop in onDraw stays off until startPlayback or resumePlayback.
     */
    private boolean paused;
    private Paint wavePaint;
    private Paint cursorPaint;
    private WaveformExtractor soundFile;
    private WaveformListener listener;
    private Thread loaderThread;

    private ScaleGestureDetector scaleDetector;

    /**
     * Horizontal pinch span at the last zoom step; a new step fires only after the span moves more
     * than 40 px away from it.
     */
    private float lastScaleSpan;
    private int frameCount;
    /**
     * Wall-clock time treated as playback position zero.
     */
    private long playStartTime;

    /**
     * Set to 0.5 once frames are halved, so each column covers two peaks; the conversions only
     * mean something after a sound file is set.
     */
    private double zoomFactor;
    private long lastDrawTime;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paused = true;
        setFocusable(false);

        getResources();
        wavePaint = new Paint();
        wavePaint.setAntiAlias(false);
        wavePaint.setColor(0xFF2A839C);

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(false);
        cursorPaint.setColor(0xFFFFFFFF);

        // control gesture
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                listener.onFling(velocityX);
                return true;
            }
        });

        // zoom out/in (pinch)
        scaleDetector = new ScaleGestureDetector(context,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float currentSpan = Math.abs(detector.getCurrentSpanX());
                    // Example: a pinch starting at 200 px that reaches 245 fires onZoomIn and
                    // moves the baseline to 245, so the next step needs a span above 285 or below
                    // 205.
                    if (currentSpan - lastScaleSpan > 40) {
                        listener.onZoomIn();
                        lastScaleSpan = currentSpan;
                    }

                    if (currentSpan - lastScaleSpan < -40) {
                        listener.onZoomOut();
                        lastScaleSpan = currentSpan;
                    }
                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    lastScaleSpan = Math.abs(detector.getCurrentSpanX());
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                }
            });

        soundFile = null;
        smoothedSamples = null;
        barHeights = null;
        offset = 0;
        playback = -1;
        start = 0;
        end = 0;
        amplitudeScale = 1.0f;
        dataReady = false;
    }

    private void joinThread(Thread menu) {
        // Returns at once for a missing or finished thread; an interrupt while waiting is ignored,
        // and the method returns before the thread has ended.
        if (menu == null || !menu.isAlive()) {
            return;
        }

        try {
            menu.join();
        } catch (InterruptedException ignored) {
        }
    }

    private void computeFrameData() {
        int numFrames = soundFile.getPixelCount();
        int[] frameGains = soundFile.getPeaks();

        double[] smoothedGains = new double[numFrames];
        // Without enough peaks, the method returns before changing any field, leaving dataReady
        // and smoothedSamples as they were.
        if (frameGains == null || frameGains.length < numFrames) {

            return;
        }
        // Three-point moving average with two-point averages at both ends; peaks 10, 40, 70 become
        // 25, 40, 55.
        if (numFrames == 1) {
            smoothedGains[0] = frameGains[0];
        } else if (numFrames == 2) {
            smoothedGains[0] = frameGains[0];
            smoothedGains[1] = frameGains[1];
        } else if (numFrames > 2) {
            smoothedGains[0] = (
                (frameGains[0] / 2.0) +
                    (frameGains[1] / 2.0));
            for (int i = 1; i < numFrames - 1; i++) {
                smoothedGains[i] = (
                    (frameGains[i - 1] / 3.0) +
                        (frameGains[i] / 3.0) +
                        (frameGains[i + 1] / 3.0));
            }
            smoothedGains[numFrames - 1] = (
                (frameGains[numFrames - 2] / 2.0) +
                    (frameGains[numFrames - 1] / 2.0));
        }

        // use histogram to do user-friendly auto gain function
        double maxGain = 1.0;
        for (int i = 0; i < numFrames; i++) {
            if (smoothedGains[i] > maxGain) {
                maxGain = smoothedGains[i];
            }
        }
        // maxGain starts at 1, so values are only ever scaled down, and only when the largest
        // exceeds 255, to fit the 256 histogram bins.
        double scaleFactor = 1.0;
        if (maxGain > 255.0) {
            scaleFactor = 255 / maxGain;
        }

        // build histogram of 256 bins
        int[] histogram = new int[256];
        int histogramMax = 0;
        for (int i = 0; i < numFrames; i++) {
            int smoothedGain = (int) (smoothedGains[i] * scaleFactor);
            if (smoothedGain < 0) {
                smoothedGain = 0;
            }
            if (smoothedGain > 255) {
                smoothedGain = 255;
            }

            if (smoothedGain > histogramMax) {
                histogramMax = smoothedGain;
            }
            histogram[smoothedGain]++;
        }

        // find the lowest bin of the histogram whose value is large("significant") enough
        double minGain = 0.0;
        // Counts frames from the lowest bin upward until at least numFrames / 20 are covered, so
        // minGain ends as the number of bins walked; with 1000 frames the walk stops once 50
        // frames are counted.
        for (int i = 0; minGain < 255.0; minGain += 1.0) {
            if (i < numFrames / 20) {
                i += histogram[(int) minGain];
            } else {
                break;
            }
        }

        //find the highest bin of histogram whose value is "significantly" large
        for (int i = 0; histogramMax > 2; histogramMax -= 1) {
            if (i < numFrames / 100) {
                i += histogram[histogramMax];
            } else {
                break;
            }
        }

        // Re-calibrate the amplitude
        // Important: rescale the width, the lower-lower bound can prevent too aggressive
        // amplification for very silent audios.
        double[] scaledGains = new double[numFrames];
        double gainWidth = histogramMax - minGain;
        if (gainWidth < 100.0) {
            gainWidth = 100.0;
        }
        for (int i = 0; i < numFrames; i++) {
            // Each gain loses a fixed 20, is divided by the width, floored at 0 and squared. With
            // width 100, a scaled gain of 120 gives 1.0 and 70 gives 0.25, so quiet frames shrink
            // faster than loud ones.
            double transitionalGain = (smoothedGains[i] * scaleFactor - 20.0) / gainWidth;
            if (transitionalGain < 0.0) {
                transitionalGain = 0.0;
            }

            scaledGains[i] = transitionalGain * transitionalGain;
        }

        // Halving the frame count drops an odd last frame; zoomFactor 0.5 keeps the time
        // conversions in step with the halved resolution.
        frameCount = numFrames / 2;
        this.smoothedSamples = new double[this.frameCount];

        zoomFactor = 0.5;

        // average each pair of adjacent frames into one
        for (int i = 0; i < this.frameCount; i++) {
            this.smoothedSamples[i] = 0.5 * (scaledGains[i * 2] + scaledGains[i * 2 + 1]);
        }

        this.dataReady = true;
        // Cleared so the next draw recomputes heights from the new samples.
        barHeights = null;
    }

    private void computeBarHeights() {
        // Height
        int paintHeight = (int) ((getMeasuredHeight() / 2.5) - 1);
        barHeights = new int[frameCount];

        for (int i = 0; i < frameCount; i++) {
            barHeights[i] = (int) (smoothedSamples[i] * paintHeight);
        }
    }

    public double pixelToSeconds(int pixels) {
        // Example with sampleRate 44100 and samplesPerPixel 1024: 100 columns give 100 * 1024 /
        // 22050, about 4.64 seconds.
        double y0 = (double) pixels * samplesPerPixel / (zoomFactor * (double) sampleRate);
        return y0;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int secondsToPixel(double seconds) {
        double y = seconds * (double) sampleRate * zoomFactor / samplesPerPixel;
        // Inverse of pixelToSeconds, rounded half up by adding 0.5 before truncation.
        return (int) (y + 0.5);
    }

    public void setAmplitudeScale(float amplitudeScale) {
        barHeights = null;
        this.amplitudeScale = amplitudeScale;
        invalidate();
    }

    /**
     * Only stores the values; nothing is redrawn until the view is next invalidated.
     */
    public void setRange(int start, int end, int offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    public void loadFileAsync(final String path, final Runnable onLoaded) {
        final WaveformExtractor.ProgressListener listener = new WaveformExtractor.ProgressListener() {
            @Override
            public boolean onProgress(double fractionComplete) {
                // Returning true on every report lets extraction run to completion.
                return true;
            }
        };

        loaderThread = new Thread() {
            @Override
            public void run() {
                try {
                    final WaveformExtractor extractor = WaveformExtractor.create(path, listener);
                    if (extractor != null) {
                        // View state is changed on the UI thread, so the result is posted back;
                        // the cast requires the view's context to be an Activity.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                setSoundFile(extractor);
                                DisplayMetrics metrics = new DisplayMetrics();
                                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                setAmplitudeScale(metrics.density);
                                onLoaded.run();
                            }
                        });
                    }

                } catch (Exception e) {
                    // When creation throws or returns null, onLoaded is never called.
                    e.printStackTrace();
                }
            }
        };

        loaderThread.start();
    }

    public int millisToPixel(int msecs) {
        // Same conversion as secondsToPixel but in milliseconds: 3000 ms at 44100 Hz with 1024
        // samples per peak gives 3000 * 22050 / 1024000, about 64.6, rounded to 65.
        double pixels = ((msecs * 1.0 * sampleRate * zoomFactor)) / (1000.0 * samplesPerPixel);
        return (int) (pixels + 0.5);
    }

    public void startPlayback() {
        // The position is measured by wall-clock time rather than read from the player.
        playStartTime = System.currentTimeMillis();
        paused = false;
    }

    public void pausePlayback() {
        paused = true;
    }

    public void resumePlayback() {
        if (audioPlayer != null) {
            // Rebases the clock on the player's position: at 3000 ms the start time becomes now
            // minus 3000, so getPlayPosition reads 3000 at once; without a player the old start
            // time stays, and time spent paused counts as played.
            playStartTime = System.currentTimeMillis() - audioPlayer.getCurrentPosition();
        }
        paused = false;
    }

    public void stopPlayback() {
        paused = true;
    }

    /**
     * These wrappers map player events and generic names onto the methods above.
     */
    public void notifySourceChanged() { startPlayback(); }

    public void notifyStopped() { stopPlayback(); }

    public void notifyPaused() { pausePlayback(); }

    public void notifyResumed() { resumePlayback(); }

    public void load(String path, Runnable onLoaded) { loadFileAsync(path, onLoaded); }

    public int getWaveWidth() { return getFrameCount(); }

    public double toSeconds(int pixels) { return pixelToSeconds(pixels); }

    public int toPixels(double seconds) { return secondsToPixel(seconds); }

    public void release() {
        // Blocks the caller until loading finishes before the extractor is freed; once soundFile
        // is null, onDraw draws nothing.
        joinThread(loaderThread);
        if (soundFile != null) {
            soundFile.release();
            soundFile = null;
        }
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }

    public int getPlayPosition() {
        // Keeps counting while paused, since pausing does not touch playStartTime.
        return (int) (System.currentTimeMillis() - playStartTime);
    }

    public int getPlayback() {
        return playback;
    }

    public int getSampleRate() {
        // Reads the extractor directly, so a sound file must be set.
        return soundFile.getSampleRate();
    }

    public int getStart() {
        return start;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        System.currentTimeMillis();

        if (soundFile == null) {
            return;
        }

        if (barHeights == null) {
            computeBarHeights();
        }

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        // refresh pointer if it's out of window
        if (playback > offset + measuredWidth - 50) {
            offset = playback - measuredWidth + 50;
        }

        // This local start is the scroll offset and shadows the field; this.start and end bound
        // the drawn range.
        int start = offset;
        int width = barHeights.length - start;
        int measuredHeightHalf = measuredHeight / 2;

        if (width > measuredWidth) {
            width = measuredWidth;
        }

        Path realPath = new Path();
        Path flippedPath = new Path();
        // Both outlines start and end 2 px off centre, so they overlap across a 4 px band even
        // where heights are zero; Paint's default fill style fills each outline.
        realPath.moveTo(0, measuredHeightHalf + 2);
        flippedPath.moveTo(0, measuredHeightHalf - 2);
        for (int i = 0; i < width; i++) {
            // Columns outside start to end are skipped, so the outline joins straight across them.
            if (i + start < this.start || i + start >= end) {
                continue;
            }
            realPath.lineTo(i, measuredHeightHalf - barHeights[start + i]);
            flippedPath.lineTo(i, measuredHeightHalf + barHeights[start + i]);
        }
        // Closes each outline at the centre, at whichever comes first of the last visible column
        // and end.
        realPath.lineTo(Math.min(width, end - start), measuredHeightHalf + 2);
        flippedPath.lineTo(Math.min(width, end - start), measuredHeightHalf - 2);

        canvas.drawPath(realPath, wavePaint);
        canvas.drawPath(flippedPath, wavePaint);
        // draw the cursor as a vertical line
        canvas.drawRect(playback - start, 0, playback + 2 - start,
            measuredHeight, cursorPaint);

        if (listener != null) {
            listener.onFrame();
        }

        // The cursor is moved after drawing and the view invalidated, so redraws repeat until the
        // player stops or paused is set; the new position appears on the next frame.
        if (audioPlayer != null && audioPlayer.isPlaying() && !paused) {
            playback = millisToPixel(getPlayPosition());
            invalidate();
        }

        lastDrawTime = System.currentTimeMillis();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, so pinches are tracked even when the gesture
        // detector consumes the event.
        this.scaleDetector.onTouchEvent(event);
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onTouchDown(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onTouchUp();
                break;
        }
        // Returning true for every event keeps the whole gesture stream coming to this view.
        return true;
    }


    public void setAudioPlayer(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setOffset(int value) {
        offset = value;
    }

    public void setPlayback(int pos) {
        playback = pos;
    }

    public void setSoundFile(WaveformExtractor soundFile) {
        // Sample rate and peak size are copied before computeFrameData so later conversions match
        // this file; passing null keeps the old samples but clears the heights.
        this.soundFile = soundFile;
        if (this.soundFile != null) {
            sampleRate = this.soundFile.getSampleRate();
            samplesPerPixel = this.soundFile.getSamplesPerPixel();
            computeFrameData();
        }
        barHeights = null;
    }

    public void setWaveColor(int color) {
        wavePaint.setColor(color);
    }

}
