/*
 * Drives one shared slideCrusher window the way a user would. start launches the sketch once per
 * JVM and then empties it of slots. drop, click and hover deliver AWT events to the window's
 * canvas and then wait for frames. writeWav and sine make the audio files to drop. Every wait
 * polls frameCount with a 20-second limit, because the sketch draws on its own thread.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import processing.core.PApplet;

/**
 * Runs one slideCrusher window for the tests, as main() does, and acts on it as a user would:
 * files are dropped through the window's DropTarget, clicks and hovers are AWT mouse events on
 * its canvas.
 */
class SketchDriver {
	static slideCrusher sketch;

	static slideCrusher start() {
		if (sketch == null) {
			sketch = new slideCrusher();
			PApplet.runSketch(new String[] { "slideCrusher" }, sketch);
			// Three drawn frames mean setup has run, so the surface and its drop target exist
			// before any event is sent.
			waitFor(() -> sketch.frameCount > 2);
		}
		// each test starts from an empty window: any slot left is selected and removed
		while (!sketch.sampleSlots.isEmpty()) {
			// (100, 370) lies on the first slot row and (60, 660) on the remove button, so each
			// pass removes one slot.
			click(100, 370);
			click(60, 660);
		}
		return sketch;
	}

	static void drop(File... files) throws Exception {
		DropTarget target = ((Component) sketch.getSurface().getNative()).getDropTarget();
		// The file list is served directly, so no real drag source or native drag is needed.
		Transferable fileList = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.equals(DataFlavor.javaFileListFlavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return Arrays.asList(files);
			}
		};
		DropTargetDropEvent event = new DropTargetDropEvent(target.getDropTargetContext(), new Point(400, 150), DnDConstants.ACTION_COPY,
				DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() {
				return fileList;
			}
		};
		// Runs on the AWT event thread, as a real drop would, and is waited for, so the files are
		// loaded before the frame count is taken.
		EventQueue.invokeAndWait(() -> target.drop(event));
		nextFrames();
	}

	static void click(int x, int y) {
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		mouse(MouseEvent.MOUSE_RELEASED, x, y);
		nextFrames();
	}

	static void hover(int x, int y) {
		mouse(MouseEvent.MOUSE_MOVED, x, y);
		nextFrames();
	}

	static void mouse(int id, int x, int y) {
		Component canvas = (Component) sketch.getSurface().getNative();
		// No modifiers, one click, left button. The sketch handles the event on a later frame,
		// which is why callers wait with nextFrames.
		canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Waits until the sketch has drawn three more frames, so queued mouse events are handled.
	 */
	static void nextFrames() {
		int frame = sketch.frameCount;
		waitFor(() -> sketch.frameCount > frame + 2);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Checked once more after the loop, so a condition that turned true during the last sleep
		// still passes.
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	/**
	 * Writes channels of values in [-1, 1] as a little-endian PCM .wav file.
	 */
	static File writeWav(File file, int bits, double[]... channels) throws Exception {
		int bytes = bits / 8;
		// Largest positive value for the width: 32767 for 16 bits, 8388607 for 24.
		double max = (1 << (bits - 1)) - 1;
		ByteBuffer data = ByteBuffer.allocate(channels[0].length * channels.length * bytes).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < channels[0].length; i++) {
			for (double[] channel : channels) {
				// The value is rounded, then written low byte first. For example, -1.0 at 16 bits
				// gives -32767, written as 0x01 then 0x80. Every channel must be at least as long
				// as the first, or this index throws.
				int value = (int) Math.round(channel[i] * max);
				for (int b = 0; b < bytes; b++) {
					data.put((byte) (value >> (8 * b)));
				}
			}
		}
		// Signed PCM at 44100 Hz, not big-endian, with one channel per array given.
		AudioFormat format = new AudioFormat(44100, bits, channels.length, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data.array()), format, channels[0].length), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	static double[] sine(int length, double frequency, double level) {
		double[] wave = new double[length];
		for (int i = 0; i < length; i++) {
			// The sine is sampled at the same fixed 44100 Hz that writeWav declares.
			wave[i] = level * Math.sin(2 * Math.PI * frequency * i / 44100);
		}
		return wave;
	}
}
