/*
 * Plays card audio on a single background thread, one request at a time. Each playAll call
 * advances a shared generation counter and closes whatever output is open, then queues a task that
 * fetches each file through AnkiMediaCache and plays the files in turn. Every stage compares its
 * generation with the current one, so a newer request cuts an older one off between files, before
 * output opens and while it plays. MP3 data is decoded frame by frame with JLayer into a
 * SourceDataLine, with volume applied to the samples; other formats use a Java Sound Clip, with
 * volume set as gain. PLAYBACK_LOCK guards publishing and clearing currentClip and currentLine, so
 * stopActivePlayback can close them from another thread.
 */
package com.galmetro.client.media;

import com.galmetro.GalmeTro;
import com.galmetro.config.ModConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public final class AnkiAudioPlayer {

    /**
     * One worker runs queued tasks in order; the daemon flag keeps it from holding the JVM open at
     * exit.
     */
    private static final ExecutorService AUDIO_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "galmetro-audio");
        thread.setDaemon(true);
        return thread;
    });

    private static final Object PLAYBACK_LOCK = new Object();
    // Incremented on each new playback request; older requests stop once it no longer matches.
    private static final AtomicLong PLAYBACK_GENERATION = new AtomicLong();
    /**
     * Written only under PLAYBACK_LOCK; volatile so any thread reads the latest value.
     */
    private static volatile Clip currentClip;
    private static volatile SourceDataLine currentLine;

    private AnkiAudioPlayer() {}

    public static void playFirst(List<String> filenames) {
        if (filenames == null || filenames.isEmpty()) return;
        // Goes through playAll so it still cancels whatever is playing.
        playAll(List.of(filenames.get(0)));
    }

    public static void playAll(List<String> filenames) {
        if (filenames == null || filenames.isEmpty()) return;
        // The generation is taken before stopping, so the new task stays current until another
        // request arrives.
        long generation = PLAYBACK_GENERATION.incrementAndGet();
        // Runs on the caller's thread; the older task sees the mismatched generation and ends at
        // its next check.
        stopActivePlayback();
        AUDIO_EXECUTOR.submit(() -> {
            for (String filename : filenames) {
                if (generation != PLAYBACK_GENERATION.get()) return;
                if (filename == null || filename.isBlank()) continue;
                try {
                    // join waits for the fetch and for playBytes inside the callback, so files
                    // play strictly one after another. An empty Optional skips the file silently.
                    AnkiMediaCache.bytes(filename)
                        .thenAccept(opt -> opt.ifPresent(bytes -> {
                            if (generation != PLAYBACK_GENERATION.get()) return;
                            playBytes(filename, bytes, generation);
                        }))
                        .join();
                } catch (RuntimeException e) {
                    // A failure on one file is logged, and the loop moves on to the next file.
                    GalmeTro.LOGGER.warn("GalmeTro: failed to queue audio media {}", filename, e);
                }
            }
        });
    }

    public static void play(String filename) {
        if (filename == null || filename.isBlank()) return;
        playAll(List.of(filename));
    }

    private static void playBytes(String filename, byte[] bytes, long generation) {
        if (generation != PLAYBACK_GENERATION.get()) return;
        String lower = filename.toLowerCase(Locale.ROOT);
        Clip clip = null;
        SourceDataLine line = null;
        try {
            // The decoding path is chosen by extension alone.
            if (lower.endsWith(".mp3")) {
                playMp3(bytes, generation);
                return;
            }
            try (AudioInputStream stream = AudioSystem.getAudioInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes)))) {
                clip = AudioSystem.getClip();
                clip.open(stream);
                // The generation is rechecked under the lock: if a newer request arrived after
                // open, the clip is closed here, because stopActivePlayback would not have seen
                // it.
                synchronized (PLAYBACK_LOCK) {
                    if (generation != PLAYBACK_GENERATION.get()) {
                        clip.close();
                        return;
                    }
                    currentClip = clip;
                }
                applyClipVolume(clip, volume());
                clip.start();
                // Polls every 25 ms and ends when the clip finishes, stops running after another
                // thread closes it, or a newer request changes the generation.
                while (clip.isRunning() && generation == PLAYBACK_GENERATION.get()) {
                    Thread.sleep(25L);
                }
                clip.stop();
                clip.close();
            }
        } catch (Exception e) {
            GalmeTro.LOGGER.warn("GalmeTro: failed to play audio media {}", filename, e);
        } finally {
            // Fields are cleared only if they still hold this call's objects, so a newer
            // playback's clip stays published.
            synchronized (PLAYBACK_LOCK) {
                if (currentClip == clip) currentClip = null;
                if (currentLine == line) currentLine = null;
            }
        }
    }

    /**
     * Volume is read once per file, so a config change takes effect from the next file.
     */
    private static void playMp3(byte[] bytes, long generation) throws Exception {
        double volume = volume();
        Bitstream bitstream = new Bitstream(new BufferedInputStream(new ByteArrayInputStream(bytes)));
        Decoder decoder = new Decoder();
        SourceDataLine line = null;
        try {
            Header header;
            // Stops at end of stream, when readFrame returns null, or as soon as a newer request
            // changes the generation.
            while (generation == PLAYBACK_GENERATION.get() && (header = bitstream.readFrame()) != null) {
                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                // The line is created from the first decoded frame's sample rate and channel
                // count, as 16-bit signed little-endian to match toPcmBytes.
                if (line == null) {
                    AudioFormat format = new AudioFormat(
                        output.getSampleFrequency(),
                        16,
                        output.getChannelCount(),
                        true,
                        false);
                    line = AudioSystem.getSourceDataLine(format);
                    line.open(format);
                    synchronized (PLAYBACK_LOCK) {
                        if (generation != PLAYBACK_GENERATION.get()) {
                            line.close();
                            return;
                        }
                        currentLine = line;
                    }
                    line.start();
                }
                byte[] pcm = toPcmBytes(output, volume);
                line.write(pcm, 0, pcm.length);
                // Releases the current frame before the next readFrame.
                bitstream.closeFrame();
            }
            // Drains only when not superseded, so a cancelled file does not wait for buffered
            // audio to finish.
            if (line != null && generation == PLAYBACK_GENERATION.get()) {
                line.drain();
            }
        } finally {
            bitstream.close();
            if (line != null) {
                line.stop();
                line.close();
                synchronized (PLAYBACK_LOCK) {
                    if (currentLine == line) currentLine = null;
                }
            }
        }
    }

    // Scales samples by volume and writes them as 16-bit signed little-endian PCM.
    private static byte[] toPcmBytes(SampleBuffer output, double volume) {
        short[] samples = output.getBuffer();
        int length = output.getBufferLength();
        // Two output bytes for each decoded 16-bit sample.
        byte[] pcm = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            // Example: sample 20000 at volume 0.5 gives 10000; the clamps keep results in short
            // range.
            int scaled = (int) Math.round(samples[i] * volume);
            if (scaled > Short.MAX_VALUE) scaled = Short.MAX_VALUE;
            if (scaled < Short.MIN_VALUE) scaled = Short.MIN_VALUE;
            // Low byte first: 10000 = 0x2710 is written as 0x10, then 0x27.
            pcm[i * 2] = (byte) (scaled & 0xFF);
            pcm[i * 2 + 1] = (byte) ((scaled >>> 8) & 0xFF);
        }
        return pcm;
    }

    /**
     * Clears the fields before closing, so a finishing playback's cleanup sees null. The
     * generation is not changed, so the next file in an older playAll sequence still plays; only
     * playAll cancels a sequence.
     */
    public static void stopActivePlayback() {
        synchronized (PLAYBACK_LOCK) {
            Clip clip = currentClip;
            currentClip = null;
            if (clip != null) {
                clip.stop();
                clip.close();
            }
            SourceDataLine line = currentLine;
            currentLine = null;
            if (line != null) {
                line.stop();
                line.close();
            }
        }
    }

    /**
     * Clamps the configured percent to 0..1; for example, 35 gives 0.35 and 150 gives 1.0.
     */
    private static double volume() {
        int percent = ModConfig.get().audioVolumePercent;
        if (percent <= 0) return 0.0D;
        if (percent >= 100) return 1.0D;
        return percent / 100.0D;
    }

    private static void applyClipVolume(Clip clip, double volume) {
        if (clip == null) return;
        // Zero volume maps to the gain minimum, since log10 of zero is undefined.
        if (volume <= 0.0D && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            gain.setValue(gain.getMinimum());
            return;
        }
        if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            // Amplitude to decibels: 1.0 gives 0 dB, 0.5 about -6.02 dB, and the 0.0001 floor -80
            // dB; the result is clamped to the control's range. Without MASTER_GAIN support, the
            // clip plays at its own level.
            float db = (float) (20.0D * Math.log10(Math.max(0.0001D, volume)));
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
        }
    }
}
