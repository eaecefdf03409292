/*
 * Stand-in for a sound device, for machines that have none: a Java Sound mixer whose one kind of
 * line, a SourceDataLine, takes the synthesizer's audio at the pace it would play and discards it.
 * It is registered as a javax.sound.sampled mixer provider and sits on the run and test classpaths
 * only, so MicroEmulator's MIDI players can open their sequencers here.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Discards what it is given", "1") {
	};
	static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[0], 0, AudioSystem.NOT_SPECIFIED);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO)
			throw new IllegalArgumentException("not this provider's mixer");
		return new SilentMixer();
	}

	static class SilentLine implements Line {
		boolean open;

		public Line.Info getLineInfo() {
			return LINE;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type type) {
			return false;
		}

		public Control getControl(Control.Type type) {
			throw new IllegalArgumentException("no controls");
		}

		/**
		 * Listeners are dropped, so no LineEvent is ever sent for open, start, stop or close,
		 * whereas Java Sound lines notify their listeners of these.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static final class SilentMixer extends SilentLine implements Mixer {
		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { LINE };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass().isAssignableFrom(SourceDataLine.class);
		}

		public Line getLine(Line.Info info) {
			if (!isLineSupported(info))
				throw new IllegalArgumentException("only a SourceDataLine is served");
			return new SilentDataLine();
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}
	}

	/** Takes bytes as fast as they would play: write blocks for the time its frames last. */
	static final class SilentDataLine extends SilentLine implements SourceDataLine {
		AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		int bufferSize = 44100;
		boolean running;
		long frames;
		long startNanos;

		public void open(AudioFormat format, int bufferSize) {
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : this.bufferSize;
			open = true;
		}

		public void open(AudioFormat format) {
			open(format, 0);
		}

		public int write(byte[] data, int offset, int length) {
			if (!running) {
				running = true;
				startNanos = System.nanoTime();
			}
			frames += length / format.getFrameSize();
			long due = startNanos + (long) (frames * 1e9 / format.getFrameRate());
			long wait = due - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return length;
		}

		/**
		 * Returns at once, where a real line's drain blocks until queued data has played; write
		 * here has already waited out each chunk's playing time.
		 */
		public void drain() {
		}

		public void flush() {
		}

		public void start() {
			running = true;
			startNanos = System.nanoTime();
			frames = 0;
		}

		public void stop() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		/**
		 * Always the whole buffer size, where a real line reports the space free in its buffer, so
		 * a caller never sees a full buffer.
		 */
		public int available() {
			return bufferSize;
		}

		public int getFramePosition() {
			return (int) frames;
		}

		public long getLongFramePosition() {
			return frames;
		}

		public long getMicrosecondPosition() {
			return (long) (frames * 1e6 / format.getFrameRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}
	}
}
