// Stand-in sound device for machines without one: a Java Sound mixer whose Clip and SourceDataLine
// take the audio at once (no waiting for its length), each with a MASTER_GAIN control in dB
// (-80 to +6, starting at 0), and on stop or drain print "[audio] <frames> frames, <sample rate> Hz,
// <channels> ch, peak <largest sample times 10^(gain/20), rounded>", what the line would play.
package stubs;

import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SoundDevice extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "stubs", "Prints what it is given", "1.0") {};
    private static final Line.Info[] LINES = {new DataLine.Info(Clip.class, null), new DataLine.Info(SourceDataLine.class, null)};

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) throw new IllegalArgumentException("not this device: " + info);
        return new Device();
    }

    private static final class Device implements Mixer {
        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return LINES.clone(); }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return Arrays.stream(LINES).anyMatch(line -> info.getLineClass().isAssignableFrom(line.getLineClass()));
        }

        @Override
        public Line getLine(Line.Info info) {
            for (Line.Info line : LINES) {
                if (info.getLineClass().isAssignableFrom(line.getLineClass())) return new Output(line);
            }
            throw new IllegalArgumentException("unsupported line: " + info);
        }

        @Override public int getMaxLines(Line.Info info) { return javax.sound.sampled.AudioSystem.NOT_SPECIFIED; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no sync"); }
        @Override public void unsynchronize(Line[] lines) { }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { }
        @Override public void close() { }
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    /** One output line, a Clip or a SourceDataLine, that counts frames and the peak it is given. */
    private static final class Output implements Clip, SourceDataLine {
        private final Line.Info info;
        private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.01f, -1, 0f, "dB") {};
        private AudioFormat format;
        private boolean open;
        private long frames;
        private int peak;

        Output(Line.Info info) {
            this.info = info;
        }

        private void take(byte[] data, int offset, int length) {
            int frameSize = Math.max(1, format.getFrameSize());
            int sampleBytes = Math.max(1, format.getSampleSizeInBits() / 8);
            frames += length / frameSize;
            for (int i = offset; i + sampleBytes <= offset + length; i += sampleBytes) {
                int sample;
                if (sampleBytes == 1) {
                    sample = format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED ? data[i] : (data[i] & 0xFF) - 128;
                } else {
                    int lo = format.isBigEndian() ? data[i + 1] : data[i];
                    int hi = format.isBigEndian() ? data[i] : data[i + 1];
                    sample = (short) ((hi << 8) | (lo & 0xFF));
                }
                peak = Math.max(peak, Math.abs(sample));
            }
        }

        private void report() {
            if (frames == 0) return;
            System.out.println("[audio] " + frames + " frames, " + (int) format.getSampleRate() + " Hz, "
                    + format.getChannels() + " ch, peak " + Math.round(peak * Math.pow(10, gain.getValue() / 20.0)));
            frames = 0;
            peak = 0;
        }

        @Override public void open(AudioFormat format, byte[] data, int offset, int bufferSize) { open(format); take(data, offset, bufferSize); }

        @Override
        public void open(AudioInputStream stream) throws IOException {
            byte[] data = stream.readAllBytes();
            open(stream.getFormat(), data, 0, data.length);
        }

        /**
         * The requested buffer size is ignored: getBufferSize and available always give 65536.
         * Java Sound lines size their buffer from the request.
         */
        @Override public void open(AudioFormat format, int bufferSize) { open(format); }
        @Override public void open(AudioFormat format) { this.format = format; open = true; }
        @Override public void open() { open = true; }
        @Override public int write(byte[] data, int offset, int length) { take(data, offset, length); return length; }
        @Override public void drain() { report(); }
        @Override public void flush() { frames = 0; }
        /**
         * Starting does nothing, and isRunning and isActive stay false. A Java Sound line reports
         * true for both while it plays after start.
         */
        @Override public void start() { }
        @Override public void stop() { report(); }
        @Override public void close() { open = false; }
        @Override public boolean isOpen() { return open; }
        @Override public boolean isRunning() { return false; }
        @Override public boolean isActive() { return false; }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return 1 << 16; }
        @Override public int available() { return 1 << 16; }
        /**
         * The position stays 0 whatever has been written. A Java Sound line advances it as frames
         * are played.
         */
        @Override public int getFramePosition() { return 0; }
        @Override public long getLongFramePosition() { return 0; }
        @Override public long getMicrosecondPosition() { return 0; }
        @Override public float getLevel() { return -1; }
        @Override public int getFrameLength() { return (int) frames; }
        /**
         * A Java Sound Clip reports its length in microseconds; here the length is always 0.
         */
        @Override public long getMicrosecondLength() { return 0; }
        @Override public void setFramePosition(int frames) { }
        @Override public void setMicrosecondPosition(long microseconds) { }
        /**
         * Loop points and loop counts are ignored, so nothing is ever replayed. A Java Sound Clip
         * repeats the given range.
         */
        @Override public void setLoopPoints(int start, int end) { }
        @Override public void loop(int count) { }
        @Override public Line.Info getLineInfo() { return info; }
        @Override public Control[] getControls() { return new Control[] {gain}; }
        @Override public boolean isControlSupported(Control.Type control) { return control == FloatControl.Type.MASTER_GAIN; }

        @Override
        public Control getControl(Control.Type control) {
            if (!isControlSupported(control)) throw new IllegalArgumentException("unsupported control: " + control);
            return gain;
        }

        /**
         * Listeners are dropped and never called. A Java Sound line sends them OPEN, START, STOP
         * and CLOSE events, so code that waits for STOP gets no event here.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}
