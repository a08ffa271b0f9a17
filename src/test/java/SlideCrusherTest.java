/*
 * Tests the slideCrusher window end to end, each test starting from the emptied shared window of
 * SketchDriver. Each test writes wav files into a fresh temporary folder, drops them and clicks at
 * fixed window coordinates. It then reads the sketch's fields: slots, display arrays, labels and
 * the Minim sample. Expected values are worked out from the sine inputs and the default 157-sample
 * segments.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ddf.minim.AudioListener;

/**
 * One test a job of the window, each on files it writes and drops, through the buttons a user
 * clicks.
 */
class SlideCrusherTest extends SketchDriver {
	/**
	 * A new folder per test; export writes its files next to the dropped input, so they land here
	 * too.
	 */
	@TempDir
	Path folder;

	@BeforeEach
	void startSketch() {
		start();
	}

	File stereo(String name, int frames) throws Exception {
		// Left is 441 Hz at 0.5 and right is 882 Hz at -0.25, in 16 bits; mono24 gives 300 Hz at
		// 0.8 in 24 bits.
		return writeWav(folder.resolve(name).toFile(), 16, sine(frames, 441, 0.5), sine(frames, 882, -0.25));
	}

	File mono24(String name, int frames) throws Exception {
		return writeWav(folder.resolve(name).toFile(), 24, sine(frames, 300, 0.8));
	}

	static float[] floats(double[] values) {
		float[] result = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (float) values[i];
		}
		return result;
	}

	void clickProcessAndWait() {
		// (60, 620) is the process button. The wait needs both flags clear, because a run can
		// finish while the slot is already marked stale again.
		click(60, 620);
		waitFor(() -> !sketch.selectedSlot.isProcessing && !sketch.selectedSlot.needsReprocessing);
	}

	@Test
	void startShowsDefaultPreview() {
		assertTrue(sketch.sampleSlots.isEmpty());
		assertEquals(Math.sin(3.0625), sketch.displayInput[0], 1e-6);
		// default settings: no optimization, sample and hold, 157-sample segments
		assertEquals(sketch.displayInput[0], sketch.displayInterp[156], 1e-9);
		// Sample 157 starts the second segment and so takes its own input value.
		assertEquals(sketch.displayInput[157], sketch.displayInterp[157], 1e-9);
		assertTrue(sketch.displayLandmarks[157]);
		// 44100 / 157 ≈ 280.89 Hz, the rate at which default segments start.
		assertEquals("280.89 Hz", sketch.getUiElementCalled("frequency").labelOperation.getLabel());
		assertFalse(sketch.getUiElementCalled("process").show);
		assertTrue(sketch.getUiElementCalled("interpolation").show);
	}

	@Test
	void dropLoadsSamplesAndReportsOtherFiles() throws Exception {
		drop(stereo("stereo.wav", 20000), mono24("mono.wav", 30000));

		assertEquals(2, sketch.sampleSlots.size());
		slideCrusher.SampleSlot stereo = sketch.sampleSlots.get(0), mono = sketch.sampleSlots.get(1);
		// Slot rows stack 50 pixels apart from y 350, and the last dropped file becomes the
		// selection.
		assertEquals(350, stereo.y);
		assertEquals(400, mono.y);
		assertSame(mono, sketch.selectedSlot);
		assertEquals(2, stereo.nSample.length);
		// The looser tolerance covers 16-bit rounding, a step of 1/32767 ≈ 3e-5; 24-bit values get
		// 1e-6.
		assertEquals(-0.25 * Math.sin(2 * Math.PI * 882 * 19999 / 44100), stereo.nSample[1][19999], 1e-4);
		assertEquals(24, mono.format.getSampleSizeInBits());
		assertEquals(0.8 * Math.sin(2 * Math.PI * 300 * 29999 / 44100), mono.nSample[0][29999], 1e-6);
		// The preview gain becomes 0.9 divided by the mono sample's peak of 0.8.
		assertEquals(0.9 / 0.8, sketch.previewGain, 1e-3);
		assertTrue(sketch.getUiElementCalled("process").show);
		assertTrue(sketch.getUiElementCalled("displayChannel").show);

		// a sample shorter than the view is shown from its start; a file that is no audio leaves
		// the selection as it was
		File text = folder.resolve("notes.txt").toFile();
		Files.writeString(text.toPath(), "not audio");
		drop(stereo("click.wav", 400), text);
		assertEquals(3, sketch.sampleSlots.size());
		assertSame(sketch.sampleSlots.get(2), sketch.selectedSlot);
		// The 400-frame sample is shorter than the 750-sample view, and its last sample 399 lands
		// on view index 749.
		assertEquals(sketch.selectedSlot.nSample[0][399], sketch.displayInput[749], 1e-9);
		nextFrames();
	}

	@Test
	void clickSelectsSlotAndDropsQueuedActions() throws Exception {
		drop(stereo("a.wav", 20000), mono24("b.wav", 20000));
		// Set by hand so the test can see that selecting another slot clears queued export and
		// play requests.
		sketch.pendingExportCurrentSlot = true;
		sketch.pendingPlayCurrentSlot = true;
		click(100, 370);

		slideCrusher.SampleSlot first = sketch.sampleSlots.get(0);
		assertSame(first, sketch.selectedSlot);
		assertFalse(sketch.pendingExportCurrentSlot);
		assertFalse(sketch.pendingPlayCurrentSlot);
		// The 750-sample view starts at previewOffset times the length it can move over, 20000 −
		// 750.
		int start = (int) Math.floor((20000 - 750) * sketch.previewOffset);
		assertEquals(first.nSample[0][start + 10], sketch.displayInput[10], 1e-9);
	}

	@Test
	void previewControlsMoveTheView() throws Exception {
		drop(stereo("a.wav", 20000));
		// The middle of the preview bar, x = 405, sets offset 0.5, so the view starts at sample
		// 9625.
		click(30 + 375, 321);
		assertEquals(0.5, sketch.previewOffset, 1e-6);
		slideCrusher.SampleSlot slot = sketch.selectedSlot;
		assertEquals(slot.nSample[0][(20000 - 750) / 2], sketch.displayInput[0], 1e-9);

		click(20, 280);
		assertEquals(3.0, sketch.previewGain, 1e-4);

		// (732, 30) switches the preview to the second channel, index 1.
		click(732, 30);
		assertEquals(1, sketch.displayChannel);
		assertEquals(slot.nSample[1][(20000 - 750) / 2], sketch.displayInput[0], 1e-9);

		// ch2 on a mono sample falls back to its only channel
		drop(mono24("b.wav", 20000));
		int start = (int) Math.floor((20000 - 750) * sketch.previewOffset);
		// The mono slot has no second channel, so channel 0 is shown at the same offset.
		assertEquals(sketch.selectedSlot.nSample[0][start], sketch.displayInput[0], 1e-9);
		click(657, 30);
	}

	@Test
	void tuningRecomputesPreviewAndMarksSlotStale() throws Exception {
		drop(stereo("a.wav", 20000));
		clickProcessAndWait();
		slideCrusher.Button export = (slideCrusher.Button) sketch.getUiElementCalled("export");
		assertEquals("export", export.getLabel());

		// (472, 520) picks interpolation 1, linear. The processed output is now stale, so the
		// export label is shown in parentheses.
		click(472, 520);
		assertEquals(1, sketch.previewSet.interpolationType);
		assertTrue(sketch.selectedSlot.needsReprocessing);
		assertEquals("(export)", export.getLabel());
		assertTrue(sketch.getUiElementCalled("interpolation").description.endsWith("linear"));
		// linear: half way through a segment lies half way between its ends
		double start = sketch.displayInput[0];
		// 78 of 157 samples in, linear lies 78/157 of the way from the segment's start to sample
		// 157.
		assertEquals(start + (sketch.displayInput[157] - start) * 78 / 157, sketch.displayInterp[78], 1e-4);

		click(410 + 150, 380);
		// 44100 / 5 = 8820 Hz: the slider at (560, 380) sets 5-sample segments, so sample 5 is a
		// start.
		assertEquals("8820.0 Hz", sketch.getUiElementCalled("frequency").labelOperation.getLabel());
		assertTrue(sketch.displayLandmarks[5]);

		click(430, 520);

		// a slider moved during a full run leaves its output stale
		drop(writeWav(folder.resolve("long.wav").toFile(), 16, sine(3000000, 441, 0.5)));
		click(60, 620);
		click(510, 380);
		assertTrue(sketch.selectedSlot.isProcessing);
		waitFor(() -> !sketch.selectedSlot.isProcessing);
		assertEquals("(export)", export.getLabel());
	}

	@Test
	void processTreatsEveryChannel() throws Exception {
		drop(stereo("a.wav", 20000));
		clickProcessAndWait();
		slideCrusher.SampleSlot slot = sketch.selectedSlot;
		for (int channel = 0; channel < 2; channel++) {
			// Processing gives each channel exactly what computeInterp gives for it with the
			// slot's parameter set.
			assertArrayEquals(sketch.computeInterp(slot.nSample[channel], null, slot.parameterSet).nSampleProcessed, slot.nSampleProcessed[channel]);
		}
	}

	@Test
	void exportWritesProcessedFileInLoadedFormat() throws Exception {
		drop(mono24("kick.wav", 20000));
		// (60, 640) is export. A second export takes the next free number, _01, instead of
		// overwriting _00.
		click(60, 640);
		File first = folder.resolve("kick_processed_00.wav").toFile();
		waitFor(first::exists);
		click(60, 640);
		waitFor(() -> folder.resolve("kick_processed_01.wav").toFile().exists());

		AudioInputStream written = AudioSystem.getAudioInputStream(first);
		AudioFormat format = written.getFormat();
		assertEquals(24, format.getSampleSizeInBits());
		assertEquals(1, format.getChannels());
		assertEquals(20000, written.getFrameLength());
		byte[] frames = written.readAllBytes();
		double[] processed = sketch.selectedSlot.nSampleProcessed[0];
		for (int i : new int[] { 0, 157, 10000 }) {
			// Rebuilds each little-endian 24-bit value. The top byte is left unmasked so the sign
			// carries, while the lower two are masked.
			int value = (frames[3 * i + 2] << 16) | ((frames[3 * i + 1] & 0xFF) << 8) | (frames[3 * i] & 0xFF);
			// The expected value truncates instead of rounding; 0.5, for example, gives 4194303.
			assertEquals((int) (processed[i] * ((1 << 23) - 1)), value);
		}
	}

	@Test
	void removeRestacksAndEmptiesTheWindow() throws Exception {
		drop(stereo("a.wav", 20000), stereo("b.wav", 20000), stereo("c.wav", 20000));
		slideCrusher.SampleSlot third = sketch.sampleSlots.get(2);
		// (100, 420) selects the second row, which is then removed. The third slot moves up to y
		// 400 and the first slot becomes selected.
		click(100, 420);
		click(60, 660);
		assertEquals(2, sketch.sampleSlots.size());
		assertSame(third, sketch.sampleSlots.get(1));
		assertEquals(400, third.y);
		assertSame(sketch.sampleSlots.get(0), sketch.selectedSlot);

		// Two more removals empty the window, hide export and bring back the default preview.
		click(60, 660);
		click(60, 660);
		assertNull(sketch.selectedSlot);
		assertFalse(sketch.getUiElementCalled("export").show);
		assertEquals(Math.sin(3.0625), sketch.displayInput[0], 1e-6);
	}

	@Test
	void tooltipShowsHoveredDescription() {
		// (510, 450) is the threshold slider, (200, 500) is empty space, and (435, 420) is the
		// option for no optimization.
		hover(510, 450);
		assertEquals("threshold used by the optimization process", sketch.tooltip.showing.description);
		hover(200, 500);
		assertNull(sketch.tooltip.showing);
		hover(435, 420);
		assertTrue(sketch.tooltip.showing.description.endsWith("no optimization"));
	}

	@Test
	void playInputPlaysOriginalChannels() throws Exception {
		drop(stereo("a.wav", 20000));
		// (200, 620) plays the input. Minim numbers the channels of a sample from 1, left, and 2,
		// right.
		click(200, 620);
		assertArrayEquals(floats(sketch.selectedSlot.nSample[0]), sketch.sample.getChannel(1));
		assertArrayEquals(floats(sketch.selectedSlot.nSample[1]), sketch.sample.getChannel(2));
	}

	@Test
	void playOutputProcessesStaleSlotFirst() throws Exception {
		drop(stereo("a.wav", 20000));
		// (200, 640) plays the output. The slot is stale, so it is processed first, and the
		// request clears once playback starts.
		click(200, 640);
		slideCrusher.SampleSlot slot = sketch.selectedSlot;
		waitFor(() -> !sketch.pendingPlayCurrentSlot);
		assertFalse(slot.needsReprocessing);
		assertArrayEquals(floats(slot.nSampleProcessed[1]), sketch.sample.getChannel(2));
	}

	@Test
	void shortPreviewPlaysFromTheOffsetOfTheSelectedSlot() throws Exception {
		// The short file is dropped last and is selected when the offset is set; the long file is
		// selected only afterwards.
		drop(stereo("long.wav", 120000), stereo("short.wav", 20000));
		click(30 + 375, 321);
		click(100, 370);
		click(300, 640);
		waitFor(() -> !sketch.pendingPlayCurrentSlotShort);
		slideCrusher.SampleSlot slot = sketch.selectedSlot;
		// The short preview takes 50000 samples from offset × length, 0.5 × 120000 = 60000, not
		// from the 750-sample view's start.
		double[] cropped = java.util.Arrays.copyOfRange(slot.nSample[0], 60000, 110000);
		assertArrayEquals(floats(sketch.computeInterp(cropped, null, slot.parameterSet).nSampleProcessed), sketch.sample.getChannel(1));
		// Only the cropped part was processed, so the slot stays stale.
		assertTrue(slot.needsReprocessing);
	}

	@Test
	void stopEndsPlayback() throws Exception {
		drop(stereo("a.wav", 20000));
		click(200, 620);
		// A one-element array, so the anonymous listener can count into it.
		int[] buffers = { 0 };
		sketch.sample.addListener(new AudioListener() {
			public void samples(float[] mono) {
				buffers[0]++;
			}

			public void samples(float[] left, float[] right) {
				buffers[0]++;
			}
		});
		// Three buffers delivered mean playback is running before stop, at (200, 660), is clicked.
		waitFor(() -> buffers[0] > 2);
		click(200, 660);
		int played = buffers[0];
		Thread.sleep(300);
		// No buffer arrived in 300 ms after stop.
		assertEquals(played, buffers[0]);
	}
}
