/*
 * Loads dropped WAV files into slots, shows a 750-sample preview of the selected one, and
 * resamples every channel by cutting it into variable-length steps whose endpoints are joined by a
 * chosen interpolation. Each file is decoded by SampleSlot.loadFile into per-channel doubles near
 * the range -1..1. Every control's UpdateOperation writes into the shared previewSet and calls
 * updateDisplay, which runs computeInterp on the preview window on the drawing thread. A full or
 * short run copies previewSet into the slot and runs computeInterp per channel on a ProcessRunner
 * thread. The pending flags then tell that thread to play or export once it finishes.
 */
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import drop.DropEvent;
import drop.SDrop;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import processing.core.PApplet;

/**
 * Processing sketch whose settings, setup, draw and mouse callbacks drive everything; the inner
 * classes read and write the sketch's fields directly, so selectedSlot, previewSet and the pending
 * flags are shared by all of them.
 */
public class slideCrusher extends PApplet {

	/**
	 * The layout coordinates used by every control below assume this fixed 800 by 700 window.
	 */
	public void settings() {
		size(800, 700);
	}

	/**
	 * Starts Processing with the sketch class name first, followed by any command-line arguments.
	 */
	public static void main(String[] passedArgs) {
		String[] appletArgs = new String[] { "slideCrusher" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}

	/**
	 * Live parameters that every control writes into; the preview reads it directly, while each
	 * processing run works on a copy taken when the run starts.
	 */
	ParameterSet previewSet = new ParameterSet();

	/**
	 * Index 0 or 1, set by the ch1/ch2 radio buttons.
	 */
	int displayChannel = 0;

	/**
	 * Fraction 0..1 placing the preview window inside the selected sample; also sets where a short
	 * preview starts.
	 */
	float previewOffset;
	/**
	 * Multiplier applied before drawing; it is the gain slider's value times 30, so the default
	 * 0.03 gives 0.9.
	 */
	float previewGain;

	/**
	 * The three display arrays share the 750-sample width of the waveform panel; displayInterp and
	 * displayLandmarks are replaced by the arrays that computeInterp returns on each
	 * updateDisplay.
	 */
	double[] displayInput = new double[750];
	double[] displayInterp = new double[750];
	boolean[] displayLandmarks = new boolean[750];

	/**
	 * Slots in drop order; each sits at y = 350 + index * 50, and draw only shows the first five.
	 */
	ArrayList<SampleSlot> sampleSlots = new ArrayList();
	SampleSlot selectedSlot;

	SDrop drop;

	Minim minim;
	AudioSample sample;

	/**
	 * Set by a button when output must be computed first; ProcessRunner checks these after a run,
	 * and playCurrentSlot and exportSample clear them.
	 */
	boolean pendingPlayCurrentSlot = false;
	boolean pendingExportCurrentSlot = false;
	boolean pendingPlayCurrentSlotShort = false;

	/**
	 * Palette read by index: 0 to 4 are greys used for bevel edges and labels, 5 the background, 6
	 * and 7 text, and 8 the yellow progress bar.
	 */
	int[] UIColors = { 0, 128, 223, 224, 255, 192, 80, 32, color(255, 255, 0) };

	ArrayList<UIElement> uiElements = new ArrayList();

	Tooltip tooltip;

	/**
	 * The order matters: the UI must exist before updateDisplay, and building it runs every update
	 * operation once, which fills previewSet from the slider defaults.
	 */
	public void setup() {
		drop = new SDrop(this);

		minim = new Minim(this);

		computeDefaultPreviewWaveform();

		setBasicUIElements();

		updateDisplay();
	}

	/**
	 * Each dropped file becomes a new slot below the existing ones and is selected at once.
	 */
	public void dropEvent(DropEvent theDropEvent) {
		if (theDropEvent.isFile()) {
			SampleSlot previousSlot = selectedSlot;
			selectedSlot = new SampleSlot(10, 350 + sampleSlots.size() * 50);
			selectedSlot.url = theDropEvent.toString();
			selectedSlot.loadFile();
			// loadFile has printed why a file gave no samples; the previous selection stays.
			if (selectedSlot.nSample == null) {
				selectedSlot = previousSlot;
				return;
			}
			selectedSlot.normalizeDisplay();
			sampleSlots.add(selectedSlot);
			updateDisplay();

			// These controls stay hidden until at least one sample is loaded.
			getUiElementCalled("displayChannel").show = true;
			getUiElementCalled("process").show = true;
			getUiElementCalled("play input").show = true;
			getUiElementCalled("play output").show = true;
			getUiElementCalled("short preview").show = true;
			getUiElementCalled("stop").show = true;
			getUiElementCalled("export").show = true;
			getUiElementCalled("remove").show = true;
		}
	}

	/**
	 * Fills the preview with a chirp whose phase grows with the square of position and whose
	 * amplitude falls linearly to zero, so the controls have something to act on before any file
	 * is loaded.
	 */
	public void computeDefaultPreviewWaveform() {
		for (int sample = 0; sample < displayInput.length; sample++) {
			displayInput[sample] = sin(pow(((float) (sample + 175) / 100), 2)) * (1f - ((float) sample / displayInput.length));
		}
	}

	/**
	 * Without a selected slot, displayInput keeps its current contents, such as the default chirp.
	 */
	public void updateDisplay() {
		if (selectedSlot != null && selectedSlot.nSample != null) {
			// The modulo makes the ch2 choice fall back to channel 0 for mono input.
			double[] shownChannel = selectedSlot.nSample[displayChannel % selectedSlot.nSample.length];
			for (int sample = 0; sample < displayInput.length; sample++) {
				// Copies a 750-sample window from the shown channel. previewOffset picks the start
				// as a fraction of the room left after the window: 10750 samples at offset 0.5
				// start at 5000. A sample shorter than the window starts at 0 and its last value
				// is held.
				displayInput[sample] = shownChannel[min(floor(constrain((shownChannel.length - displayInput.length) * previewOffset, 0,
						max(shownChannel.length - displayInput.length, 0)) + sample), shownChannel.length - 1)];
			}
		}

		// Passing no slot means no progress is reported; this runs on the drawing thread every
		// time a control changes.
		ProcessResult computation = computeInterp(displayInput, null, previewSet);
		displayInterp = computation.nSampleProcessed;
		displayLandmarks = computation.landmarks;
	}

	/**
	 * A slot that is still processing is skipped, so each slot has at most one runner started from
	 * here.
	 */
	public void processCurrentSlot() {
		if (selectedSlot != null && selectedSlot.isProcessing == false) {
			selectedSlot.process();
		}
	}

	public void processCurrentSlotShort() {
		if (selectedSlot != null && selectedSlot.isProcessing == false) {
			selectedSlot.processShort();
		}
	}

	/**
	 * Background thread that computes one slot's output for the target in the slot's parameter
	 * snapshot: 0 for the whole sample, 1 for the crop from processStart to processEnd.
	 */
	class ProcessRunner extends Thread {
		SampleSlot slot;

		public ProcessRunner(SampleSlot slot) {
			this.slot = slot;
		}

		public void run() {
			process();
		}

		public void process() {
			// While this is true, processedSampleAvailable and processedSampleShortAvailable
			// return false, so playback and export wait for the run.
			slot.isProcessing = true;
			if (slot.parameterSet.target == 0) {
				// A fresh outer array per run; channels fill in one at a time as the loop goes.
				slot.nSampleProcessed = new double[slot.nbChannels][];
			}
			if (slot.parameterSet.target == 1) {
				slot.nSampleProcessedShort = new double[slot.nbChannels][];
			}

			for (int channel = 0; channel < slot.nbChannels; channel++) {
				slot.updateProgressCurrentChannel(channel);
				slot.updateProgressSample(0);

				if (slot.parameterSet.target == 0) {
					slot.nSampleProcessed[channel] = computeInterp(slot.nSample[channel], slot, slot.parameterSet).nSampleProcessed;
				}

				if (slot.parameterSet.target == 1) {
					// The crop bounds come from the offset slider: it starts at floor(length *
					// offset) and is at most 50000 samples long, so 200000 samples at offset 0.5
					// give 100000 to 150000.
					double[] cropped = new double[slot.parameterSet.processEnd - slot.parameterSet.processStart];
					for (int sample = 0; sample < cropped.length; sample++) {
						cropped[sample] = slot.nSample[channel][sample + slot.parameterSet.processStart];
					}
					slot.nSampleProcessedShort[channel] = computeInterp(cropped, slot, slot.parameterSet).nSampleProcessed;
				}

			}

			slot.isProcessing = false;

			// These actions run on this runner thread, once every channel is done.
			if (pendingPlayCurrentSlot) {
				playCurrentSlot(false);
			}
			if (pendingPlayCurrentSlotShort) {
				playCurrentSlot(true);
			}
			if (pendingExportCurrentSlot) {
				selectedSlot.exportSample();
			}
		}
	}

	/**
	 * Draws the window bevel, then the waveform panel at (30, 10): landmarks as light vertical
	 * lines, an optional blue view of the optimization, the input as a thick green line and the
	 * output as a thin blue one.
	 */
	public void draw() {
		background(UIColors[5]);

		noFill();
		stroke(UIColors[2]);
		line(0, 0, width, 0);
		line(0, 0, 0, height);
		stroke(UIColors[0]);
		line(0, height - 1, width - 1, height - 1);
		line(width - 1, 0, width - 1, height - 1);
		stroke(UIColors[4]);
		line(1, 1, width - 2, 1);
		line(1, 1, 1, height - 2);
		stroke(UIColors[1]);
		line(1, height - 2, width - 2, height - 2);
		line(width - 2, 1, width - 2, height - 2);

		fill(UIColors[7]);

		noFill();

		pushMatrix();
		translate(30, 10);

		noStroke();
		fill(UIColors[4]);
		rect(0, 0, displayInput.length, 300);

		stroke(240);
		for (int sample = 0; sample < displayInput.length; sample++) {
			if (displayLandmarks[sample]) {
				line(sample, 0, sample, 300);
			}
		}

		pushMatrix();
		// Moves the origin to the panel's midline; values are multiplied by previewGain, clamped
		// to ±1 and scaled by 147 pixels, with up on screen as positive.
		translate(0, 150);

		float displayMax = 147;

		// For the integral method, each column fills the span between input and output, which
		// forms the blue zone that the threshold limits.
		if (previewSet.optimizationMethod == 1) {
			// total difference threshold
			for (int sample = 0; sample < displayInput.length; sample++) {
				stroke(204, 204, 255);
				line(sample, -constrain((float) displayInput[sample] * previewGain, -1, 1) * displayMax, sample,
						-constrain((float) displayInterp[sample] * previewGain, -1, 1) * displayMax);
			}
		}
		// For the gap method, between consecutive landmarks it draws one horizontal line at the
		// earlier landmark's output and one at the later one's, showing the step that the gap
		// threshold bounds.
		if (previewSet.optimizationMethod == 2) {
			// gap
			int lastLandmark = 0;
			stroke(204, 204, 255);
			for (int sample = 0; sample < displayInput.length; sample++) {
				if (displayLandmarks[sample]) {
					line(lastLandmark, -constrain((float) displayInterp[lastLandmark] * previewGain, -1, 1) * displayMax, sample,
							-constrain((float) displayInterp[lastLandmark] * previewGain, -1, 1) * displayMax);
					line(lastLandmark, -constrain((float) displayInterp[sample] * previewGain, -1, 1) * displayMax, sample,
							-constrain((float) displayInterp[sample] * previewGain, -1, 1) * displayMax);
					lastLandmark = sample;
				}
			}
		}

		// original sample
		stroke(0, 80, 0);
		strokeWeight(2);
		noFill();

		beginShape();
		for (int sample = 0; sample < displayInput.length; sample++) {
			vertex(sample, -constrain((float) displayInput[sample] * previewGain, -1, 1) * displayMax);
		}
		endShape();

		// processed sample
		stroke(0, 0, 255);
		strokeWeight(1);
		noFill();

		beginShape();
		for (int sample = 0; sample < displayInterp.length; sample++) {
			vertex(sample, -constrain((float) displayInterp[sample] * previewGain, -1, 1) * displayMax);
		}
		endShape();

		popMatrix();

		stroke(0);
		noFill();
		rect(0, 0, displayInput.length, 300);

		popMatrix();

		if (sampleSlots.size() == 0) {
			fill(0);
			text("drag and drop .wav samples (16 bits)", 50, 30);
		}
		fill(0, 80, 0);
		text("input", 700, 300);
		fill(0, 0, 255);
		text("output", 740, 300);

		// slots
		for (int slot = 0; slot < sampleSlots.size(); slot++) {
			// Slots past the fifth are not drawn, though the mouse handlers still loop over every
			// slot.
			if (slot < 5) {
				sampleSlots.get(slot).draw();
			}
		}

		// ui
		for (UIElement e : uiElements) {
			e.draw();
		}
	}

	/**
	 * Replaces any playing AudioSample with one built from the processed output; mono uses one
	 * buffer, and more channels use the first two as left and right.
	 */
	public void playCurrentSlot(boolean shortSample) {
		try {
			if (sample != null) {
				sample.stop();
				sample.close();
			}
			if (selectedSlot.nbChannels == 1) {
				sample = minim.createSample(selectedSlot.getProcessedSampleForPlayback(0, shortSample), selectedSlot.format);
			}
			if (selectedSlot.nbChannels > 1) {
				sample = minim.createSample(selectedSlot.getProcessedSampleForPlayback(0, shortSample),
						selectedSlot.getProcessedSampleForPlayback(1, shortSample), selectedSlot.format);
			}
			sample.trigger();
		} catch (Exception e) {
			println(e);
		}

		if (shortSample) {
			pendingPlayCurrentSlotShort = false;
		} else {
			pendingPlayCurrentSlot = false;
		}
	}

	/**
	 * Builds every control. The tooltip comes first because setTooltip registers elements with it.
	 * Each UpdateOperation turns the control's 0..1 value into a parameter in previewSet, redraws
	 * the preview and marks the selected slot's output as stale.
	 */
	public void setBasicUIElements() {

		tooltip = new Tooltip("tooltip", 410, 600, 350, 80);
		uiElements.add(tooltip);

		// The update operation also sets the short-preview range: processStart = floor(length *
		// offset) and processEnd at most 50000 samples later, about 1.13 seconds at 44100 Hz.
		Slider sliderPreviewOffset = new Slider("previewOffset", 30, 311, 750, 20, 0.5f, false, 0);
		sliderPreviewOffset.updateOperation = new UpdateOperation() {
			public void execute() {
				sliderPreviewOffset.scaledValue = sliderPreviewOffset.value;
				previewOffset = sliderPreviewOffset.scaledValue;

				if (selectedSlot != null) {
					previewSet.processStart = floor(selectedSlot.nSample[0].length * previewOffset);
				}
				if (selectedSlot != null) {
					previewSet.processEnd = min(previewSet.processStart + 50000, selectedSlot.nSample[0].length);
				}

				updateDisplay();
			}
		};
		sliderPreviewOffset.setTooltip(tooltip, "preview offset");
		sliderPreviewOffset.showLabel = false;
		uiElements.add(sliderPreviewOffset);

		// Vertical slider; the value is the gain divided by 30.
		Slider sliderPreviewGain = new Slider("previewGain", 10, 10, 20, 300, 0.03f, true, 0);
		sliderPreviewGain.updateOperation = new UpdateOperation() {
			public void execute() {
				sliderPreviewGain.scaledValue = sliderPreviewGain.value * 30f;
				previewGain = sliderPreviewGain.scaledValue;
				updateDisplay();
			}
		};
		sliderPreviewGain.setTooltip(tooltip, "preview gain");
		sliderPreviewGain.showLabel = false;
		uiElements.add(sliderPreviewGain);

		// Step length limit = floor(map((1 - v)^5, 0, 1, 1, 5000)): the default 0.5 gives 0.03125
		// -> 1 + 0.03125 * 4999 = 157.2 -> 157 samples, v = 1 gives 1 and v = 0 gives 5000.
		Slider sliderDefaultMaxSlideTimeSmp = new Slider("frequency", 410, 370, 200, 20, 0.5f, false, 0);
		sliderDefaultMaxSlideTimeSmp.updateOperation = new UpdateOperation() {
			public void execute() {
				sliderDefaultMaxSlideTimeSmp.scaledValue = floor(
						map(pow(1f - sliderDefaultMaxSlideTimeSmp.value, 5), 0f, 1f, 1f, 5000f));
				previewSet.defaultMaxSlideTimeSmp = sliderDefaultMaxSlideTimeSmp.scaledValue;
				updateDisplay();

				if (selectedSlot != null) {
					selectedSlot.needsReprocessing = true;
				}
			}
		};
		// Displays the limit as a rate, sample rate divided by step length: 44100 / 157 = 280.89
		// Hz, with 44100 used when no slot format is known.
		LabelOperation sliderDefaultMaxSlideTimeSmpLabel = new LabelOperation() {
			public String getLabel() {
				float samplingFr = 44100;
				if (selectedSlot != null && selectedSlot.format != null) {
					samplingFr = selectedSlot.format.getSampleRate();
				}
				float value = samplingFr / sliderDefaultMaxSlideTimeSmp.scaledValue;
				value = round(value * 100) / 100f;
				return value + " Hz";
			}
		};
		sliderDefaultMaxSlideTimeSmp.setLabelOperation(sliderDefaultMaxSlideTimeSmpLabel);
		sliderDefaultMaxSlideTimeSmp.setTooltip(tooltip, "default sampling frequency \r\nsimilar to frequancy in a classic bitcrusher");
		uiElements.add(sliderDefaultMaxSlideTimeSmp);

		// Values 0..4 select the branches of computeInterp: none, integral, gap, zero and peak.
		RadioButtons radioOptimizationMethod = new RadioButtons("optimization method", 410, 410, 250, 20, 0, 5);
		radioOptimizationMethod.setLabels(new String[] { "no", "integral", "gap", "zero", "peak" });
		radioOptimizationMethod.updateOperation = new UpdateOperation() {
			public void execute() {
				previewSet.optimizationMethod = radioOptimizationMethod.value;
				if (previewSet.optimizationMethod == 0) {
					radioOptimizationMethod.description = "how to optimize the sampling time ; current choice : \r\nno optimization";
				}
				if (previewSet.optimizationMethod == 1) {
					radioOptimizationMethod.description = "how to optimize the sampling time ; current choice : \r\nadd more sampling points to make sure the pre/post difference (blue zone) doesn't exeed the threshold";
				}
				if (previewSet.optimizationMethod == 2) {
					radioOptimizationMethod.description = "how to optimize the sampling time ; current choice : \r\nadd more sampling points to make sure the difference between consecutive sampled points doesn't exeed the threshold";
				}
				if (previewSet.optimizationMethod == 3) {
					radioOptimizationMethod.description = "how to optimize the sampling time ; current choice : \r\nadd sampling points when crossing zero, use threshold to skip zeroes";
				}
				if (previewSet.optimizationMethod == 4) {
					radioOptimizationMethod.description = "how to optimize the sampling time ; current choice : \r\nadd sampling points to reach extreme ramps";
				}

				updateDisplay();

				if (selectedSlot != null) {
					selectedSlot.needsReprocessing = true;
				}
			}
		};
		radioOptimizationMethod.setTooltip(tooltip, "how to optimize the sampling time");
		uiElements.add(radioOptimizationMethod);

		// One slider feeds three parameters, traced here at the default 0.3.
		Slider sliderTotalDifferenceThreshold = new Slider("threshold", 410, 440, 200, 20, 0.3f, false, 0);
		sliderTotalDifferenceThreshold.updateOperation = new UpdateOperation() {
			public void execute() {
				sliderTotalDifferenceThreshold.scaledValue = sliderTotalDifferenceThreshold.value;

				// threshold = map((1 - v)^10, 0, 1, 0.00001, 50): at 0.3, 0.7^10 = 0.0282, giving
				// about 1.41.
				previewSet.totalDifferenceThreshold = map(pow(1 - sliderTotalDifferenceThreshold.scaledValue, 10), 0f, 1f, 0.00001f, 50f);

				// Below 0.5 the slider sets crossings to skip, up to 10, and above 0.5 it sets the
				// split count: at 0.3, skip = floor(4) = 4 and split is raised to its minimum 1;
				// at 0.8, skip is 0 and split is 6.
				previewSet.zeroesToSkip = constrain(floor(map(sliderTotalDifferenceThreshold.scaledValue, 0.5f, 0f, 0f, 10f)), 0, 10);
				previewSet.zeroesToSplit = constrain(floor(map(sliderTotalDifferenceThreshold.scaledValue, 0.5f, 1f, 0f, 10f)), 1, 10);

				updateDisplay();

				if (selectedSlot != null) {
					selectedSlot.needsReprocessing = true;
				}
			}
		};
		sliderTotalDifferenceThreshold.setTooltip(tooltip, "threshold used by the optimization process");
		uiElements.add(sliderTotalDifferenceThreshold);

		Slider sliderCompressionFactor = new Slider("compression", 410, 470, 200, 20, 0.5f, false, 0);
		sliderCompressionFactor.updateOperation = new UpdateOperation() {
			public void execute() {
				sliderCompressionFactor.scaledValue = sliderCompressionFactor.value;

				// compression = map(v^1.5, 0, 1, 0.1, 5): the default 0.5 gives 0.354 -> 1.83.
				previewSet.compressionFactor = map(pow(sliderCompressionFactor.scaledValue, 1.5f), 0f, 1f, 0.1f, 5f);

				updateDisplay();

				if (selectedSlot != null) {
					selectedSlot.needsReprocessing = true;
				}
			}
		};
		sliderCompressionFactor.setTooltip(tooltip,
				"temporarily compress the sample during optimization \r\nlower values generate more distortion and gating \r\nhigher values keep precision on quiter parts of the audio");
		uiElements.add(sliderCompressionFactor);

		// Values 0..5 select the fill rule in computeInterp: hold, linear, s-curve, sawtooth,
		// velvet and zero.
		RadioButtons radioInterpolationType = new RadioButtons("interpolation", 410, 510, 250, 20, 0, 6);
		radioInterpolationType.setLabels(new String[] { "s&h", "lin", "s", "saw", "velvet", "zero" });
		radioInterpolationType.updateOperation = new UpdateOperation() {
			public void execute() {
				previewSet.interpolationType = radioInterpolationType.value;
				if (previewSet.interpolationType == 0) {
					radioInterpolationType.description = "current interpolation type : \r\nsample and hold";
				}
				if (previewSet.interpolationType == 1) {
					radioInterpolationType.description = "current interpolation type : \r\nlinear";
				}
				if (previewSet.interpolationType == 2) {
					radioInterpolationType.description = "current interpolation type : \r\ns curve";
				}
				if (previewSet.interpolationType == 3) {
					radioInterpolationType.description = "current interpolation type : \r\nsawtooth";
				}
				if (previewSet.interpolationType == 4) {
					radioInterpolationType.description = "current interpolation type : \r\nvelvet noise";
				}
				if (previewSet.interpolationType == 5) {
					radioInterpolationType.description = "current interpolation type : \r\nzero";
				}

				updateDisplay();

				if (selectedSlot != null) {
					selectedSlot.needsReprocessing = true;
				}
			}
		};
		radioInterpolationType.setTooltip(tooltip, "interpolation type");
		uiElements.add(radioInterpolationType);

		Slider sliderSinusAddition = new Slider("sinus", 410, 540, 200, 20, 0.5f, false, 0);
		sliderSinusAddition.updateOperation = new UpdateOperation() {
			public void execute() {
				// Maps to -1..1, sets a dead zone of ±0.1 to zero, then keeps the sign of the
				// fourth power: 0.8 -> 0.6 -> 0.1296, and the default 0.5 gives 0.
				sliderSinusAddition.scaledValue = map(sliderSinusAddition.value, 0f, 1f, -1f, 1f);
				if (abs(sliderSinusAddition.scaledValue) < 0.1f) {
					sliderSinusAddition.scaledValue = 0;
				} else {
					sliderSinusAddition.scaledValue = abs(pow(sliderSinusAddition.scaledValue, 4)) * (sliderSinusAddition.scaledValue / abs(sliderSinusAddition.scaledValue));
				}
				previewSet.sinusAddition = sliderSinusAddition.scaledValue;
				updateDisplay();

				if (selectedSlot != null) {
					selectedSlot.needsReprocessing = true;
				}
			}
		};
		sliderSinusAddition.setTooltip(tooltip, "add one arbitrary sinewave between each sampling point and the next, amplitude of the sines follows sound amplitude");
		uiElements.add(sliderSinusAddition);

		// 0..1 used as the feedback weight of a one-pole filter: out = in * (1 - f) + previous *
		// f.
		Slider sliderIIRFilter = new Slider("filter", 410, 570, 200, 20, 0f, false, 0);
		sliderIIRFilter.updateOperation = new UpdateOperation() {
			public void execute() {
				sliderIIRFilter.scaledValue = sliderIIRFilter.value;
				previewSet.iirFilter = sliderIIRFilter.scaledValue;

				updateDisplay();

				if (selectedSlot != null) {
					selectedSlot.needsReprocessing = true;
				}
			}
		};
		sliderIIRFilter.setTooltip(tooltip, "applie an IIR filter in the process");
		uiElements.add(sliderIIRFilter);

		Button processButton = new Button("process", 10, 610, 100, 20);
		processButton.show = false;
		processButton.updateOperation = new UpdateOperation() {
			public void execute() {
				processCurrentSlot();
			}
		};
		processButton.setTooltip(tooltip, "process selected sample");
		uiElements.add(processButton);

		Button exportCurrentSlot = new Button("export", 10, 630, 100, 20);
		exportCurrentSlot.show = false;
		// Exports at once only when full output exists and is current; otherwise it queues the
		// export and starts a full run. A click during a run does nothing.
		exportCurrentSlot.updateOperation = new UpdateOperation() {
			public void execute() {
				if (selectedSlot != null && selectedSlot.isProcessing == false) {
					if (selectedSlot.nSampleProcessed != null && !selectedSlot.needsReprocessing) {
						selectedSlot.exportSample();
					} else {
						pendingExportCurrentSlot = true;
						processCurrentSlot();
					}
				}
			}
		};
		exportCurrentSlot.labelOperation = new LabelOperation() {
			public String getLabel() {
				if (selectedSlot.needsReprocessing) {
					return "(export)";
				} else {
					return "export";
				}
			}
		};
		exportCurrentSlot.setTooltip(tooltip, "export current slot (at same location with a _processed suffix)");
		uiElements.add(exportCurrentSlot);

		Button removeCurrentSlot = new Button("remove", 10, 650, 100, 20);
		removeCurrentSlot.show = false;
		// Removes the selection, repacks the remaining slots from y = 350, selects the first one
		// or hides the controls, then reruns the offset operation to recompute the crop range and
		// the preview.
		removeCurrentSlot.updateOperation = new UpdateOperation() {
			public void execute() {
				if (selectedSlot == null) {
					return;
				}
				sampleSlots.remove(selectedSlot);
				for (int slot = 0; slot < sampleSlots.size(); slot++) {
					sampleSlots.get(slot).y = 350 + slot * 50;
				}

				if (sampleSlots.size() > 0) {
					selectedSlot = sampleSlots.get(0);
				} else {
					selectedSlot = null;
					getUiElementCalled("displayChannel").show = false;
					getUiElementCalled("process").show = false;
					getUiElementCalled("play input").show = false;
					getUiElementCalled("play output").show = false;
					getUiElementCalled("short preview").show = false;
					getUiElementCalled("stop").show = false;
					getUiElementCalled("export").show = false;
					getUiElementCalled("remove").show = false;
					computeDefaultPreviewWaveform();
				}

				getUiElementCalled("previewOffset").updateOperation.execute();
			}
		};
		removeCurrentSlot.setTooltip(tooltip, "remove selected slot");
		uiElements.add(removeCurrentSlot);

		Button playCurrentSlotIn = new Button("play input", 150, 610, 100, 20);
		playCurrentSlotIn.show = false;
		// Plays the decoded input, not the processed output.
		playCurrentSlotIn.updateOperation = new UpdateOperation() {
			public void execute() {
				if (sample != null) {
					sample.stop();
					sample.close();
				}
				if (selectedSlot != null) {
					if (selectedSlot.nbChannels == 1) {
						sample = minim.createSample(selectedSlot.getOriginalSampleForPlayback(0), selectedSlot.format);
					}
					if (selectedSlot.nbChannels > 1) {
						sample = minim.createSample(selectedSlot.getOriginalSampleForPlayback(0),
								selectedSlot.getOriginalSampleForPlayback(1), selectedSlot.format);
					}
					sample.trigger();
				}
			}
		};
		playCurrentSlotIn.setTooltip(tooltip, "play selected sample (original)");
		uiElements.add(playCurrentSlotIn);

		Button playCurrentSlotOut = new Button("play output", 150, 630, 100, 20);
		playCurrentSlotOut.show = false;
		// Does nothing while a play is already queued. If a run is in progress, processCurrentSlot
		// does nothing but the flag stays set, so the running thread plays its result when it
		// finishes.
		playCurrentSlotOut.updateOperation = new UpdateOperation() {
			public void execute() {
				if (pendingPlayCurrentSlot || pendingPlayCurrentSlotShort) {
					return;
				}

				if (sample != null) {
					sample.stop();
					sample.close();
				}
				if (selectedSlot != null) {
					if (selectedSlot.processedSampleAvailable() && !selectedSlot.needsReprocessing) {
						playCurrentSlot(false);
					} else {
						pendingPlayCurrentSlot = true;
						processCurrentSlot();
					}
				}
			}
		};
		playCurrentSlotOut.labelOperation = new LabelOperation() {
			public String getLabel() {
				if (selectedSlot.needsReprocessing) {
					return "(play output)";
				} else {
					return "play output";
				}
			}
		};
		playCurrentSlotOut.setTooltip(tooltip, "play output");
		uiElements.add(playCurrentSlotOut);

		Button playPreview = new Button("short preview", 250, 630, 100, 20);
		playPreview.show = false;
		// Always recomputes the short crop before playing it, whether or not earlier output
		// exists.
		playPreview.updateOperation = new UpdateOperation() {
			public void execute() {
				if (pendingPlayCurrentSlot || pendingPlayCurrentSlotShort) {
					return;
				}

				if (sample != null) {
					sample.stop();
					sample.close();
				}
				if (selectedSlot != null) {
					pendingPlayCurrentSlotShort = true;
					processCurrentSlotShort();
				}
			}
		};
		playPreview.labelOperation = new LabelOperation() {
			public String getLabel() {
				if (selectedSlot.needsReprocessing) {
					return "(short preview)";
				} else {
					return "short preview";
				}
			}
		};
		playPreview.setTooltip(tooltip, "plays a short preview starting from the display offset point");
		uiElements.add(playPreview);

		Button stopAudio = new Button("stop", 150, 650, 100, 20);
		stopAudio.show = false;
		stopAudio.updateOperation = new UpdateOperation() {
			public void execute() {
				if (sample != null) {
					sample.stop();
					sample.close();
				}
			}
		};
		stopAudio.setTooltip(tooltip, "stop audio");
		uiElements.add(stopAudio);

		// Its value is used modulo the channel count in updateDisplay.
		RadioButtons displayChannelRadio = new RadioButtons("displayChannel", 620, 20, 150, 20, 0, 2);
		displayChannelRadio.showLabel = false;
		displayChannelRadio.show = false;
		displayChannelRadio.setLabels(new String[] { "ch1", "ch2" });
		displayChannelRadio.updateOperation = new UpdateOperation() {
			public void execute() {
				displayChannel = displayChannelRadio.value;
				updateDisplay();
			}
		};
		displayChannelRadio.setTooltip(tooltip, "which channel to preview");
		uiElements.add(displayChannelRadio);

		// Runs every operation once so previewSet and the labels start from the defaults; with no
		// slot loaded yet, the button actions return without doing anything.
		for (UIElement e : uiElements) {
			if (e.updateOperation != null) {
				e.updateOperation.execute();
			}
		}
	}

	/**
	 * Base of every control. The box x, y, w, h is in window pixels, isDragged is set by a press
	 * inside and cleared on release, and show controls whether draw paints anything.
	 */
	abstract class UIElement {
		float x, y, w, h;
		String name;
		String description = "";
		boolean isDragged;

		boolean showLabel = true;
		boolean show = true;

		UpdateOperation updateOperation;
		LabelOperation labelOperation;

		UIElement(String name, float x, float y, float w, float h) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		/**
		 * Edges count as inside.
		 */
		public boolean isInside(float mouseX, float mouseY) {
			if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
				return true;
			} else {
				return false;
			}
		}

		public abstract void draw();

		public abstract void mousePressed(float mX, float mY);

		public abstract void mouseDragged(float mX, float mY);

		public abstract void mouseReleased(float mX, float mY);

		/**
		 * The tooltip shows the description while this element is hovered.
		 */
		public void setTooltip(Tooltip tooltip, String description) {
			tooltip.tippedElements.add(this);
			this.description = description;
		}

		public void setUpdateOperation(UpdateOperation updateOperation) {
			this.updateOperation = updateOperation;
		}

		public void setLabelOperation(LabelOperation labelOperation) {
			this.labelOperation = labelOperation;
		}

	}

	/**
	 * Row of Toggles that share the width equally; each toggle's operation copies its index into
	 * value, and the radio's own operation runs when the mouse is released inside its box.
	 */
	class RadioButtons extends UIElement {
		int value;
		Toggle[] toggles;

		RadioButtons(String name, float x, float y, float w, float h, int defaultValue, int numberOfButtons) {
			super(name, x, y, w, h);

			final RadioButtons thisRadio = this;

			toggles = new Toggle[numberOfButtons];

			for (int i = 0; i < numberOfButtons; i++) {
				// With a width of 250 and 5 buttons, each toggle is 50 pixels wide, starting at x
				// + i * 50.
				final Toggle thisToggle = new Toggle(name, x + i * w / numberOfButtons, y, w / numberOfButtons, h);
				toggles[i] = thisToggle;
				toggles[i].value = i;
				toggles[i].updateOperation = new UpdateOperation() {
					public void execute() {
						thisRadio.value = thisToggle.value;
					}
				};
			}

			value = defaultValue;
			for (Toggle t : toggles) {
				t.pressed = (t.value == value);
			}
		}

		public void draw() {
			if (show) {
				for (Toggle t : toggles) {
					t.draw();
				}
				fill(UIColors[6]);
				if (showLabel) {
					text(name, x + w + 5, y + h - 5);
				}
			}
		}

		public void mousePressed(float mX, float mY) {
			for (Toggle t : toggles) {
				t.mousePressed(mX, mY);
			}
		}

		public void mouseDragged(float x, float y) {

		}

		/**
		 * The toggles go first so value already holds the clicked index before the pressed states
		 * and the update operation use it.
		 */
		public void mouseReleased(float mX, float mY) {
			for (Toggle t : toggles) {
				t.mouseReleased(mX, mY);
			}

			// After a click only the toggle matching value is shown pressed; if none matches, the
			// first one is.
			for (Toggle t : toggles) {
				t.pressed = (t.value == value);
			}
			boolean onePressed = false;
			for (Toggle t : toggles) {
				onePressed = onePressed || t.pressed;
			}
			if (onePressed == false && toggles.length > 0) {
				toggles[0].pressed = true;
			}

			if (isInside(mX, mY)) {
				if (updateOperation != null)
					updateOperation.execute();
			}
		}

		/**
		 * With more labels than toggles, the extra labels wrap around and overwrite the earlier
		 * names.
		 */
		public void setLabels(String[] labels) {
			if (toggles.length > 0) {
				for (int i = 0; i < labels.length; i++) {
					toggles[i % toggles.length].name = labels[i];
				}
			}
		}
	}

	/**
	 * A single cell of a RadioButtons; value is its index, and pressed is reset by the owning
	 * radio after every release.
	 */
	class Toggle extends UIElement {
		int value;
		boolean pressed;

		Toggle(String name, float x, float y, float w, float h) {
			super(name, x, y, w, h);
		}

		public void draw() {
			if (show) {
				UIRectangle(x, y, w, h, pressed, isInside(mouseX, mouseY));
				pushMatrix();
				translate(x, y);
				fill(UIColors[7]);
				if (showLabel) {
					text(getLabel(), 6, h - 6);
				}
				popMatrix();
			}
		}

		public void mousePressed(float mX, float mY) {
			if (isInside(mX, mY)) {
				isDragged = true;
			}
		}

		public void mouseDragged(float x, float y) {

		}

		public void mouseReleased(float mX, float mY) {
			if (isInside(mX, mY) && updateOperation != null) {
				pressed = !pressed;

				updateOperation.execute();
			}

			if (isDragged) {
				isDragged = false;
			}
		}

		public String getLabel() {
			if (labelOperation != null) {
				labelOperation.getLabel();
			}
			return name;
		}

	}

	/**
	 * Drawn sunken while pressed; the action runs when the mouse is released over it.
	 */
	class Button extends UIElement {

		Button(String name, float x, float y, float w, float h) {
			super(name, x, y, w, h);
		}

		public void draw() {
			if (show) {
				UIRectangle(x, y, w, h, isDragged, isInside(mouseX, mouseY));
				pushMatrix();
				translate(x, y);
				fill(UIColors[7]);
				if (showLabel) {
					text(getLabel(), 6, h - 6);
				}
				popMatrix();
			}
		}

		public void mousePressed(float mX, float mY) {
			if (isInside(mX, mY)) {
				isDragged = true;
			}
		}

		public void mouseDragged(float x, float y) {

		}

		public void mouseReleased(float mX, float mY) {
			if (isInside(mX, mY) && updateOperation != null) {
				updateOperation.execute();
			}

			if (isDragged) {
				isDragged = false;
			}
		}

		/**
		 * A label operation, if present, replaces the name, for example "(export)" while the
		 * output is stale.
		 */
		public String getLabel() {
			if (labelOperation != null) {
				return labelOperation.getLabel();
			}
			return name;
		}
	}

	/**
	 * value is the 0..1 handle position; scaledValue is set only by the update operation and is
	 * what the default label shows.
	 */
	class Slider extends UIElement {
		float value;
		float scaledValue;
		boolean vertical;
		int tickMarks;

		Slider(String name, int x, int y, int w, int h, float value, boolean vertical, int tickMarks) {
			super(name, x, y, w, h);
			this.value = value;
			this.vertical = vertical;
			this.tickMarks = tickMarks;
		}

		public void draw() {
			if (show) {
				pushMatrix();
				translate(x, y);

				noFill();
				stroke(0);
				if (isInside(mouseX, mouseY) || isDragged) {
					for (int x = 0; x < w; x = x + 2) {
						point(x, 0);
						point(x, h - 1);
					}
					for (int y = 0; y < h; y = y + 2) {
						point(0, y);
						point(w - 1, y);
					}
				}

				noFill();
				for (int d = 0; d < 4; d++) {
					if (d == 0) {
						stroke(UIColors[1]);
					}
					if (d == 1) {
						stroke(UIColors[0]);
					}
					if (d == 2) {
						stroke(UIColors[2]);
					}
					if (d == 3) {
						stroke(UIColors[4]);
					}

					if (vertical) {
						line(floor(w / 2f - 2) + d, 0, floor(w / 2f - 2) + d, h);
					} else {
						line(0, floor(h / 2f - 2) + d, w, floor(h / 2f - 2) + d);
					}
				}

				if (vertical) {
					// Vertical sliders measure from the bottom, so value 1 puts the handle at the
					// top.
					UIRectangle(0, h - value * h - 4, w, 8, false, isDragged);
				} else {
					UIRectangle(value * w - 4, 0, 8, h, false, isDragged);
				}

				// The default label is the name and scaledValue rounded to two decimals.
				String label = name + " " + (round((scaledValue) * 100) / 100f);

				if (labelOperation != null) {
					label = labelOperation.getLabel();
				}
				fill(UIColors[6]);
				if (showLabel) {
					if (vertical) {
						text(label, 0, h + 14);
					} else {
						text(label, w + 5, h - 5);
					}
				}

				popMatrix();
			}
		}

		public void mousePressed(float mX, float mY) {
			if (isInside(mX, mY)) {
				if (vertical) {
					// A press jumps the handle to the mouse; with tickMarks = 5, 0.6 snaps to
					// round(2.4) / 4 = 0.5. All sliders built here use 0, so none snap.
					value = constrain(map(mY, y + h, y, 0, 1), 0, 1);
				} else {
					value = constrain(map(mX, x, x + w, 0, 1), 0, 1);
				}
				if (tickMarks > 1) {
					value = round(value * (tickMarks - 1)) / (tickMarks - 1f);
				}

				if (updateOperation != null) {
					updateOperation.execute();
				}

				isDragged = true;
			}
		}

		public void mouseDragged(float mX, float mY) {
			// Only a drag that started with a press inside this slider moves it.
			if (isDragged && updateOperation != null) {
				if (vertical) {
					value = constrain(map(mY, y + h, y, 0, 1), 0, 1);
				} else {
					value = constrain(map(mX, x, x + w, 0, 1), 0, 1);
				}
				if (tickMarks > 1) {
					value = round(value * (tickMarks - 1)) / (tickMarks - 1f);
				}

				if (updateOperation != null) {
					updateOperation.execute();
				}
			}
		}

		public void mouseReleased(float x, float y) {
			isDragged = false;
		}
	}

	/**
	 * Panel that shows the description of one registered element at a time.
	 */
	class Tooltip extends UIElement {
		UIElement showing;

		Tooltip(String name, float x, float y, float width, float height) {
			super(name, x, y, width, height);
		}

		ArrayList<UIElement> tippedElements = new ArrayList();

		public void draw() {
			if (show) {

				// The shown element stays while it is hovered or dragged. A hovered element takes
				// over when nothing is shown or when the shown one is being dragged, and elements
				// later in the list win within one frame.
				for (UIElement e : tippedElements) {
					if (e == showing) {
						if (!e.isInside(mouseX, mouseY) && !e.isDragged) {
							showing = null;
						}
					} else {
						if (e.isInside(mouseX, mouseY)) {
							if (showing == null) {
								showing = e;
							} else if (showing.isDragged) {
								showing = e;
							}
						}
					}
				}

				pushMatrix();
				translate(x, y);
				noStroke();
				fill(UIColors[3]);
				rect(0, 0, w, h);
				stroke(UIColors[1]);
				line(0, 0, w, 0);
				line(0, 0, 0, h);
				stroke(UIColors[4]);
				line(0, h - 1, w - 1, h - 1);
				line(w - 1, 0, w - 1, h - 1);
				fill(0);
				if (showing != null) {
					// The description wraps inside the panel, with a 5-pixel margin.
					text(showing.description, 5, 5, w - 25, h - 10);
				}
				popMatrix();
			}
		}

		public void mousePressed(float x, float y) {
		}

		public void mouseDragged(float x, float y) {
		}

		public void mouseReleased(float x, float y) {
		}

	}

	/**
	 * Beveled box; pushed swaps the light and dark edges so it looks sunken, and highlighted uses
	 * the lighter fill.
	 */
	public void UIRectangle(float x, float y, float w, float h, boolean pushed, boolean highlighted) {
		strokeWeight(1);
		noStroke();

		pushMatrix();
		translate(x, y);

		fill(UIColors[5]);
		if (highlighted) {
			fill(UIColors[3]);
		}
		rect(0, 0, w, h);

		noFill();
		stroke(UIColors[2]);
		if (pushed) {
			stroke(UIColors[0]);
		}
		line(0, 0, w - 1, 0);
		line(0, 0, 0, h - 1);

		stroke(UIColors[0]);
		if (pushed) {
			stroke(UIColors[2]);
		}
		line(0, h - 1, w - 1, h - 1);
		line(w - 1, 0, w - 1, h - 1);

		stroke(UIColors[4]);
		if (pushed) {
			stroke(UIColors[1]);
		}
		line(1, 1, w - 2, 1);
		line(1, 1, 1, h - 2);

		stroke(UIColors[1]);
		if (pushed) {
			stroke(UIColors[4]);
		}
		line(1, h - 2, w - 2, h - 2);
		line(w - 2, 1, w - 2, h - 2);

		popMatrix();
	}

	/**
	 * Returns the first element with that name, or null; callers dereference the result directly,
	 * so the names used must match those given in setBasicUIElements.
	 */
	public UIElement getUiElementCalled(String name) {
		for (UIElement e : uiElements) {
			if (e.name.equals(name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Every element and slot gets every event and does its own hit test.
	 */
	public void mousePressed() {
		for (UIElement e : uiElements) {
			e.mousePressed(mouseX, mouseY);
		}

		for (SampleSlot s : sampleSlots) {
			s.mousePressed(mouseX, mouseY);
		}
	}

	/**
	 * Slots do not take part in drags.
	 */
	public void mouseDragged() {
		for (UIElement e : uiElements) {
			e.mouseDragged(mouseX, mouseY);
		}
	}

	public void mouseReleased() {
		for (UIElement e : uiElements) {
			e.mouseReleased(mouseX, mouseY);
		}

		for (SampleSlot s : sampleSlots) {
			s.mouseReleased(mouseX, mouseY);
		}
	}

	/**
	 * Callback run when a control's value changes or it is clicked.
	 */
	public static interface UpdateOperation {
		public void execute();
	}

	/**
	 * Callback that supplies a control's label text for each frame.
	 */
	public static interface LabelOperation {
		public String getLabel();
	}

	/**
	 * One loaded file: decoded channels, the format details needed to re-encode on export, the
	 * full and short outputs, run progress and the parameter snapshot of the latest run.
	 */
	class SampleSlot extends UIElement {
		String url = "";
		float processBar;

		int nbChannels;
		double[][] nSample;
		double[][] nSampleProcessed;
		double[][] nSampleProcessedShort;

		float maxSampleValue;
		int audioDataLength;
		boolean isBigEndian;
		int bytePerSample;
		AudioFormat format;
		boolean isProcessing = false;

		float progress = 0;
		int progressCurrentChannel = 0;
		float progressSample = 0;

		ParameterSet parameterSet;

		boolean needsReprocessing = true;

		SampleSlot(float x, float y) {
			super("slot", x, y, 350, 40);
		}

		public void loadFile() {
			// Reads the whole file into memory as frameLength * frameSize bytes. Any failure,
			// including an unsupported depth, is printed and leaves nSample null, which dropEvent
			// checks.
			try (AudioInputStream ais = AudioSystem.getAudioInputStream(new File(url))) {
				format = ais.getFormat();
				int frameLength = (int) ais.getFrameLength();
				byte[] audioData = new byte[frameLength * format.getFrameSize()];
				audioDataLength = audioData.length;
				ais.read(audioData);

				nbChannels = format.getChannels();
				int sampleSizeInBits = format.getSampleSizeInBits();
				isBigEndian = format.isBigEndian();

				bytePerSample = 1;

				if (sampleSizeInBits == 8) {
					// Dividing by 2^(bits-1) - 1 maps full scale to about ±1; for 16 bits, 32767
					// gives 1.0 and -32768 gives -1.00003.
					maxSampleValue = (1 << 7) - 1;
					bytePerSample = 1;
				} else if (sampleSizeInBits == 16) {
					maxSampleValue = (1 << 15) - 1;
					bytePerSample = 2;
				} else if (sampleSizeInBits == 24) {
					maxSampleValue = (1 << 23) - 1;
					bytePerSample = 3;
				} else {
					throw new IllegalArgumentException("Unsupported bit depth: " + sampleSizeInBits);
				}

				// Frames = bytes / (bytes per sample * channels): 4000 bytes of 16-bit stereo give
				// 1000 frames per channel.
				nSample = new double[nbChannels][audioData.length / (bytePerSample * nbChannels)];

				for (int i = 0; i < audioData.length; i += (bytePerSample * nbChannels)) {
					for (int channel = 0; channel < nbChannels; channel++) {
						// Frames are interleaved, so channel c of a frame starts c * bytePerSample
						// bytes into it.
						int offset = i + channel * bytePerSample;
						double sampleValue = 0;

						if (bytePerSample == 1) {
							// 8-bit .wav data is unsigned, centred on 128.
							sampleValue = (double) (format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? (audioData[offset] & 0xFF) - 128 : audioData[offset]) / maxSampleValue;
						} else if (bytePerSample == 2) {
							short sample = ByteBuffer.wrap(audioData, offset, 2).order(isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).getShort();
							sampleValue = (double) sample / maxSampleValue;
						} else if (bytePerSample == 3) {
							// assemble the 3 bytes by hand, the most significant one keeps the sign
							int sample;
							// Big-endian bytes FF FF FE give (-1 << 16) | 0xFF00 | 0xFE = -2.
							if (isBigEndian) {
								sample = (audioData[offset] << 16) | ((audioData[offset + 1] & 0xFF) << 8) | (audioData[offset + 2] & 0xFF);
							} else {
								sample = (audioData[offset + 2] << 16) | ((audioData[offset + 1] & 0xFF) << 8) | (audioData[offset] & 0xFF);
							}
							sampleValue = (double) sample / maxSampleValue;
						}

						nSample[channel][i / (bytePerSample * nbChannels)] = sampleValue;
					}
				}
			} catch (Exception e) {
				println(e);
			}
		}

		/**
		 * Writes the full output only, in the input's format and byte length, next to the source
		 * file.
		 */
		public void exportSample() {
			if (nSampleProcessed != null && !isProcessing) {
				try {
					byte[] byteData = new byte[audioDataLength];

					for (int channel = 0; channel < nbChannels; channel++) {
						for (int i = 0; i < nSampleProcessed[channel].length; i++) {
							// The int cast truncates toward zero: 0.5 * 32767 = 16383.5 becomes
							// 16383.
							int sampleAsInt = (int) (nSampleProcessed[channel][i] * maxSampleValue);
							byte[] sampleBytes;

							switch (bytePerSample) {
							case 1:
								sampleBytes = new byte[] { (byte) (format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? sampleAsInt + 128 : sampleAsInt) };
								break;
							case 2:
								sampleBytes = ByteBuffer.allocate(2).order(isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).putShort((short) sampleAsInt)
										.array();
								break;
							case 3:
								sampleBytes = new byte[3];
								// The three bytes are written low byte first.
								sampleBytes[0] = (byte) (sampleAsInt & 0xFF);
								sampleBytes[1] = (byte) ((sampleAsInt >> 8) & 0xFF);
								sampleBytes[2] = (byte) ((sampleAsInt >> 16) & 0xFF);
								break;
							default:

								throw new IllegalArgumentException("Unsupported byte depth: " + bytePerSample);
							}

							// Puts each value back at its interleaved place: frame i, channel c.
							System.arraycopy(sampleBytes, 0, byteData, i * bytePerSample * nbChannels + channel * bytePerSample, bytePerSample);
						}
					}

					ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
					AudioInputStream outputAis = new AudioInputStream(bais, format, audioDataLength / format.getFrameSize());

					String exportUrl = url;
					int lastDot = 0;
					// Finds the last dot so the extension is dropped: "/x/kick.wav" becomes
					// "/x/kick_processed".
					for (int i = exportUrl.length() - 1; i >= 0; i--) {
						if (exportUrl.charAt(i) == '.') {
							lastDot = i;
							break;
						}
					}
					String baseExportUrl = exportUrl.substring(0, lastDot) + "_processed";
					int incrementName = 0;
					// nf pads to two digits, so names are tried as _00, _01 and so on until one
					// does not exist yet.
					exportUrl = baseExportUrl + "_" + nf(incrementName++, 2) + ".wav";
					while (new File(exportUrl).exists()) {
						exportUrl = baseExportUrl + "_" + nf(incrementName++, 2) + ".wav";
					}

					AudioSystem.write(outputAis, AudioFileFormat.Type.WAVE, new File(exportUrl));
				} catch (Exception e) {
					println(e);
				}
			}

			// Cleared whether or not anything was written.
			pendingExportCurrentSlot = false;
		}

		public void updateProgressSample(float sampleProgress) {
			progressSample = sampleProgress;
			// Overall progress is (channel + fraction) / channels: the second of two channels
			// halfway done gives (1 + 0.5) / 2 = 0.75.
			progress = (float) progressCurrentChannel / nbChannels + progressSample / nbChannels;
		}

		public void updateProgressCurrentChannel(int channel) {
			progressCurrentChannel = channel;
			progress = (float) progressCurrentChannel / nbChannels + progressSample / nbChannels;
		}

		public void draw() {
			pushMatrix();
			translate(x, y);

			// The selected slot is drawn both sunken and highlighted.
			UIRectangle(0, 0, w, h, this == selectedSlot, this == selectedSlot);
			noStroke();
			if (isProcessing) {
				fill(UIColors[8]);
				rect(2, 2, progress * (w - 4), h - 4);
			}
			fill(UIColors[7]);
			String urlCropped = url;
			if (urlCropped.length() > 40) {
				// Long paths keep their last 40 characters, prefixed with "...".
				urlCropped = "..." + url.substring(max(url.length() - 40, 0), url.length());
			}
			text(urlCropped, 10, 10, w - 20, h - 20);

			popMatrix();
		}

		public void process() {
			// The snapshot keeps slider moves during the run from reaching the running thread.
			parameterSet = previewSet.copy();
			parameterSet.processStart = 0;
			parameterSet.processEnd = nSample[0].length;
			parameterSet.target = 0;
			// Only a full run makes the output current, from this snapshot on: a slider moved
			// during the run marks it stale again. A short preview leaves needsReprocessing as it
			// was.
			needsReprocessing = false;

			new ProcessRunner(this).start();
		}

		public void processShort() {
			// processStart and processEnd come from the copy, as last set by the offset slider.
			parameterSet = previewSet.copy();
			parameterSet.target = 1;

			new ProcessRunner(this).start();
		}

		/**
		 * Minim takes float buffers, so each call makes a new float copy of the channel.
		 */
		public float[] getOriginalSampleForPlayback(int channel) {
			float[] preview = new float[nSample[channel].length];
			for (int i = 0; i < preview.length; i++) {
				preview[i] = (float) nSample[channel][i];
			}
			return preview;
		}

		/**
		 * Returns null while a run is in progress or when the requested output has not been
		 * computed.
		 */
		public float[] getProcessedSampleForPlayback(int channel, boolean shortSample) {
			float[] preview = null;
			if (shortSample) {
				if (this.processedSampleShortAvailable()) {
					preview = new float[nSampleProcessedShort[channel].length];
					for (int i = 0; i < preview.length; i++) {
						preview[i] = (float) nSampleProcessedShort[channel][i];
					}
					return preview;
				}
			} else {
				if (this.processedSampleAvailable()) {
					preview = new float[nSampleProcessed[channel].length];
					for (int i = 0; i < preview.length; i++) {
						preview[i] = (float) nSampleProcessed[channel][i];
					}
					return preview;
				}
			}
			return preview;
		}

		public boolean processedSampleAvailable() {
			if (!isProcessing && nSampleProcessed != null) {
				return true;
			}
			return false;

		}

		public boolean processedSampleShortAvailable() {
			if (!isProcessing && nSampleProcessedShort != null) {
				return true;
			}
			return false;

		}

		/**
		 * Sets gain and offset so the loudest value across all channels fills 90% of the panel and
		 * sits near the window centre.
		 */
		public void normalizeDisplay() {
			float loudest = 0;
			float loudestPosition = 0;
			for (int channel = 0; channel < nbChannels; channel++) {
				for (int i = 0; i < nSample[channel].length; i++) {
					if (abs((float) nSample[channel][i]) > loudest) {
						loudest = abs((float) nSample[channel][i]);
						loudestPosition = (float) i / (nSample[channel].length - displayInput.length);
					}
				}
			}
			if (loudest != 0) {
				// A peak of 0.5 gives gain 1.8, which puts the gain slider at 0.06.
				previewGain = 0.9f / loudest;
			}
			// With 10750 samples and the peak at 5375: 5375 / 10000 - 375 / 10750 = 0.5026, so the
			// window starts at 5026, near 5000.
			previewOffset = constrain(loudestPosition - displayInput.length * 0.5f / nSample[0].length, 0f, 1f);
			try {
				((Slider) getUiElementCalled("previewOffset")).value = previewOffset;
				// Running the operations pushes the new values into the display and the
				// short-preview range.
				getUiElementCalled("previewOffset").updateOperation.execute();
				((Slider) getUiElementCalled("previewGain")).value = previewGain / 30f;
				getUiElementCalled("previewGain").updateOperation.execute();
			} catch (Exception e) {
				println(e);
			}

			updateDisplay();
		}

		public void mousePressed(float mX, float mY) {
			if (mX > x && mY > y && mX < x + w && mY < y + h) {
				// Selecting another slot clears the queued full play and export, so a run that
				// finishes later does not act on them.
				if (selectedSlot != this) {
					pendingPlayCurrentSlot = false;
					pendingExportCurrentSlot = false;

					selectedSlot = this;
					getUiElementCalled("previewOffset").updateOperation.execute();
				}
			}
		}

		public void mouseDragged(float x, float y) {

		}

		public void mouseReleased(float x, float y) {

		}

	}

	/**
	 * Splits waveIn into steps: at each start it picks a length of at least 1 by
	 * optimizationMethod and fills the step from the raw start value toward the step's end value.
	 * A sine, the one-pole filter and a ±1 clamp follow. It returns new output and landmark arrays
	 * as long as the input, with a landmark at each step start.
	 */
	public ProcessResult computeInterp(double[] waveIn, SampleSlot slot, ParameterSet pSet) {
		ProcessResult result = new ProcessResult();

		double[] waveInComp = new double[waveIn.length];
		boolean landmarks[] = new boolean[waveIn.length];

		for (int sample = 0; sample < waveIn.length; sample++) {
			// Decisions use a tanh-compressed copy: with a factor of 1.83, 0.5 becomes tanh(0.916)
			// = 0.724; small values scale almost linearly while loud ones flatten toward ±1.
			waveInComp[sample] = Math.tanh(waveIn[sample] * pSet.compressionFactor);
		}

		double[] waveOut = new double[waveIn.length];
		double previousSample = 0;
		int zeroesSplitted = 0;
		int zeroesCrossed = 0;

		int slideTimeSmp;

		for (int startSlideSmp = 0; startSlideSmp < waveOut.length - 1; startSlideSmp = startSlideSmp + slideTimeSmp) {
			// The filter state carries over from the last output sample of the previous step.
			previousSample = waveOut[max(0, startSlideSmp - 1)];
			if (slot != null) {
				slot.updateProgressSample((float) startSlideSmp / waveOut.length);
			}

			double sampleStart = waveInComp[startSlideSmp];
			double sampleEnd = sampleStart;
			slideTimeSmp = 1;

			// The limit is at least 1 and never more than the samples left: a limit of 157 with
			// 100 samples remaining becomes 100.
			float maxSlideTimeSmp = min(max(pSet.defaultMaxSlideTimeSmp, 1), waveIn.length - startSlideSmp);
			if (pSet.optimizationMethod == 0) {
				// Fixed steps, like the hold period of a plain bitcrusher.
				slideTimeSmp = floor(maxSlideTimeSmp);
				sampleEnd = waveInComp[min(startSlideSmp + slideTimeSmp, waveIn.length - 1)];
			}
			// Grows the candidate length one sample at a time. For each candidate it simulates the
			// same fill on the compressed input, summing the absolute error. When the sum passes
			// the threshold it steps back one sample and stops. The scan stops one short of the
			// limit, so a limit of 157 allows steps up to 156.
			if (pSet.optimizationMethod == 1) {
				// total difference threshold
				for (int xSmp = startSlideSmp + 1; xSmp < startSlideSmp + maxSlideTimeSmp; xSmp++) {

					double sampleMin = 1f;
					double sampleMax = -1f;
					for (int xSmp2 = startSlideSmp; xSmp2 < xSmp; xSmp2++) {
						// The sine amplitude in the simulation uses the range of the raw input,
						// not the compressed one.
						sampleMin = min((float) sampleMin, (float) waveIn[xSmp2]);
						sampleMax = max((float) sampleMax, (float) waveIn[xSmp2]);
					}

					slideTimeSmp = xSmp - startSlideSmp;

					float totalDifference = 0f;
					sampleEnd = waveInComp[xSmp];

					double previousSampleTest = previousSample;
					for (int xSmp2 = startSlideSmp; xSmp2 < xSmp; xSmp2++) {
						double actualSample = waveInComp[xSmp2];

						double interpolatedSample = sampleStart;
						if (pSet.interpolationType == 1) {
							interpolatedSample = lerp((float) sampleStart, (float) sampleEnd, ((float) xSmp2 - startSlideSmp) / slideTimeSmp);
						}
						if (pSet.interpolationType == 2) {
							interpolatedSample = map((float) sCurve(map((((float) xSmp2 - startSlideSmp) / slideTimeSmp), 0, 1, -1, 1)),
									-1, 1, (float) sampleStart, (float) sampleEnd);
						}
						if (pSet.interpolationType == 3) {
							interpolatedSample = lerp(min((float) sampleStart, (float) sampleEnd),
									max((float) sampleStart, (float) sampleEnd), ((float) xSmp2 - startSlideSmp) / slideTimeSmp);
						}
						if (pSet.interpolationType == 4) {
							interpolatedSample = (xSmp2 == startSlideSmp ? actualSample : 0);
						}
						if (pSet.interpolationType == 5) {
							interpolatedSample = 0;
						}

						if (pSet.sinusAddition != 0) {
							interpolatedSample += sin(((float) xSmp2 - startSlideSmp) / slideTimeSmp * TWO_PI)
									* abs((float) sampleMax - (float) sampleMin) * pSet.sinusAddition;
						}

						interpolatedSample = interpolatedSample * (1f - pSet.iirFilter) + previousSampleTest * pSet.iirFilter;
						previousSampleTest = interpolatedSample;

						totalDifference += abs((float) (interpolatedSample - actualSample));
					}
					if (totalDifference > pSet.totalDifferenceThreshold && slideTimeSmp > 1) {
						slideTimeSmp--;
						sampleEnd = waveInComp[startSlideSmp + slideTimeSmp];
						break;
					}
				}
			}
			if (pSet.optimizationMethod == 2) {
				// gap
				for (int xSmp = startSlideSmp + 1; xSmp < startSlideSmp + maxSlideTimeSmp; xSmp++) {
					slideTimeSmp = xSmp - startSlideSmp;

					sampleEnd = waveInComp[xSmp];
					// Stops when the jump between the step's compressed endpoints passes the
					// threshold; the threshold is compared in compressed units.
					if (abs((float) sampleEnd - (float) sampleStart) > pSet.totalDifferenceThreshold && slideTimeSmp > 1) {
						slideTimeSmp--;
						sampleEnd = waveInComp[startSlideSmp + slideTimeSmp];
						break;
					}
				}
			}
			// Steps end at sign changes: zero counts as negative, and zeroesCrossed persists
			// across steps, so zeroesToSkip crossings are passed over before one is used.
			if (pSet.optimizationMethod == 3) {
				double previousZeroCrossed = sampleStart;
				// With splitting on, the scan can run to the end of the input; if no crossing is
				// found, the step becomes the last scanned offset.
				for (int xSmp = startSlideSmp + 1; xSmp < (pSet.zeroesToSplit > 1 ? waveIn.length : startSlideSmp + maxSlideTimeSmp); xSmp++) {
					slideTimeSmp = xSmp - startSlideSmp;

					sampleEnd = waveInComp[xSmp];
					if (((previousZeroCrossed > 0) ^ (sampleEnd > 0)) && slideTimeSmp >= 1) {
						if (zeroesCrossed >= pSet.zeroesToSkip) {
							zeroesCrossed = 0;

							if (zeroesSplitted < pSet.zeroesToSplit) {
								// Cuts the distance to a crossing into equal parts: with split 3
								// and a crossing 90 away the step is 30, then the next crossing 60
								// away gives 60 / 2 = 30, and then 30 / 1.
								slideTimeSmp = ceil((float) slideTimeSmp / (pSet.zeroesToSplit - zeroesSplitted));
								zeroesSplitted++;
							}
							if (zeroesSplitted >= pSet.zeroesToSplit) {
								zeroesSplitted = 0;
							}

							if (pSet.zeroesToSplit > 1) {
								slideTimeSmp = min(slideTimeSmp, floor(maxSlideTimeSmp));
							}

							sampleEnd = waveInComp[startSlideSmp + slideTimeSmp];
							break;
						} else {
							zeroesCrossed++;
							previousZeroCrossed = sampleEnd;
						}
					}
				}
			}
			// Takes the offset within the limit whose compressed value differs most from the
			// start; on ties the first one wins because the test is strict.
			if (pSet.optimizationMethod == 4) {
				// extremes
				int bestIndex = -1;
				float maxDiff = 0;
				for (int xSmp = startSlideSmp + 1; xSmp < startSlideSmp + maxSlideTimeSmp; xSmp++) {
					slideTimeSmp = xSmp - startSlideSmp;
					sampleEnd = waveInComp[xSmp];
					float thisDiff = abs((float) sampleEnd - (float) sampleStart);
					if (thisDiff > maxDiff) {
						maxDiff = thisDiff;
						bestIndex = xSmp;
					}
				}
				if (bestIndex > 0) {
					// After zeroesToSkip skipped steps, the best offset is used, divided by
					// zeroesToSplit (40 samples with split 2 gives 20); skipped steps keep the
					// last scanned length.
					if (zeroesCrossed >= pSet.zeroesToSkip) {
						zeroesCrossed = 0;
						slideTimeSmp = bestIndex - startSlideSmp;
						slideTimeSmp = ceil((float) slideTimeSmp / pSet.zeroesToSplit);
					} else {
						zeroesCrossed++;
					}
				}
				// Keeps the end index inside the input.
				slideTimeSmp = min(slideTimeSmp, waveIn.length - startSlideSmp - 1);
				sampleEnd = waveInComp[startSlideSmp + slideTimeSmp];
			}

			// The step starts from the raw input, and its end is decompressed, so both are in the
			// input's scale.
			sampleStart = waveIn[startSlideSmp];

			// A compressed value that rounded to ±1 comes back as about ±8.4 / compressionFactor,
			// and the output clamp below limits it.
			sampleEnd = atanh(sampleEnd) / pSet.compressionFactor; // undo compression

			double sampleMin = 1f;
			double sampleMax = -1f;
			// The raw range of the step sets the sine amplitude: the range -0.2..0.6 with sinus
			// 0.13 gives 0.104, one full cycle per step starting at zero.
			for (int xSmp = startSlideSmp; xSmp < startSlideSmp + slideTimeSmp; xSmp++) {
				sampleMin = min((float) sampleMin, (float) waveIn[xSmp]);
				sampleMax = max((float) sampleMax, (float) waveIn[xSmp]);
			}

			for (int xSmp = startSlideSmp; xSmp < startSlideSmp + slideTimeSmp; xSmp++) {
				landmarks[xSmp] = (xSmp == startSlideSmp);

				waveOut[xSmp] = sampleStart;
				// Linear fill never reaches the end value within the step: start 0, end 1 and
				// length 4 give 0, 0.25, 0.5, 0.75.
				if (pSet.interpolationType == 1) {
					waveOut[xSmp] = lerp((float) sampleStart, (float) sampleEnd, ((float) xSmp - startSlideSmp) / slideTimeSmp);
				}
				if (pSet.interpolationType == 2) {
					waveOut[xSmp] = map((float) sCurve(map((((float) xSmp - startSlideSmp) / slideTimeSmp), 0, 1, -1, 1)), -1, 1, (float) sampleStart,
							(float) sampleEnd);
				}
				// Sawtooth always rises from the lower endpoint to the higher, whatever their
				// order.
				if (pSet.interpolationType == 3) {
					waveOut[xSmp] = lerp(min((float) sampleStart, (float) sampleEnd), max((float) sampleStart, (float) sampleEnd),
							((float) xSmp - startSlideSmp) / slideTimeSmp);
				}
				// Velvet keeps only the first sample of each step and zeroes the rest.
				if (pSet.interpolationType == 4) {
					waveOut[xSmp] = (xSmp == startSlideSmp ? sampleStart : 0);
				}
				if (pSet.interpolationType == 5) {
					waveOut[xSmp] = 0;
				}
				if (pSet.sinusAddition != 0) {
					waveOut[xSmp] += sin(((float) xSmp - startSlideSmp) / slideTimeSmp * TWO_PI) * abs((float) sampleMax - (float) sampleMin)
							* pSet.sinusAddition;
				}

				// With a filter of 0.5, a jump from 0 to 1 gives 0.5, 0.75, 0.875.
				waveOut[xSmp] = waveOut[xSmp] * (1 - pSet.iirFilter) + previousSample * pSet.iirFilter;
				previousSample = waveOut[xSmp];

				// The clamp comes after previousSample is stored, so the filter state keeps the
				// unclamped value.
				if (waveOut[xSmp] > 1) {
					waveOut[xSmp] = 1;
				}
				if (waveOut[xSmp] < -1) {
					waveOut[xSmp] = -1;
				}
			}
		}

		result.nSampleProcessed = waveOut;
		result.landmarks = landmarks;

		return result;
	}

	/**
	 * Inverse of tanh, used to undo the compression; clamping just inside ±1 keeps the logarithm
	 * finite.
	 */
	public double atanh(double x) {
		double epsilon = 1e-7f; // Small constant to avoid reaching -1 or 1
		x = Math.max(-1 + epsilon, Math.min(1 - epsilon, x)); // Ensure x is within bounds
		return 0.5 * Math.log((1 + x) / (1 - x));
	}

	/**
	 * tanh scaled so that -1 and 1 map to exactly -1 and 1, which makes the s-curve fill start at
	 * the start value and end at the end value; sCurve(0.5) = 0.462 / 0.762 = 0.607.
	 */
	public double sCurve(double x) {
		return Math.tanh(x) / Math.tanh(1);
	}

	/**
	 * Catmull-Rom cubic between v1 and v2 for x in 0..1, with v0 and v3 as neighbours; x = 0
	 * returns v1 and x = 1 returns v2.
	 */
	public static double cubicInterpolation(double v0, double v1, double v2, double v3, double x) {
		double a = -0.5 * v0 + 1.5 * v1 - 1.5 * v2 + 0.5 * v3;
		double b = v0 - 2.5 * v1 + 2 * v2 - 0.5 * v3;
		double c = -0.5 * v0 + 0.5 * v2;
		double d = v1;

		return a * x * x * x + b * x * x + c * x + d;
	}

	/**
	 * Both arrays have the input's length.
	 */
	class ProcessResult {
		double[] nSampleProcessed;
		boolean[] landmarks;
	}

	/**
	 * Every parameter used by computeInterp and the crop; copy duplicates each primitive field, so
	 * a run's snapshot stays fixed when the controls change.
	 */
	class ParameterSet {
		float totalDifferenceThreshold;
		/**
		 * Ranges set by the threshold slider: skip 0..10, split 1..10.
		 */
		int zeroesToSkip, zeroesToSplit;
		float compressionFactor;
		float defaultMaxSlideTimeSmp;

		int interpolationType;
		float sinusAddition;
		float iirFilter;

		int optimizationMethod;

		/**
		 * Crop bounds in samples, used only for the short target.
		 */
		int processStart;
		int processEnd;

		int target; // 0 is whole sample ; 1 is preview

		public ParameterSet copy() {
			ParameterSet copy = new ParameterSet();
			copy.totalDifferenceThreshold = this.totalDifferenceThreshold;
			copy.zeroesToSkip = this.zeroesToSkip;
			copy.zeroesToSplit = this.zeroesToSplit;
			copy.compressionFactor = this.compressionFactor;
			copy.defaultMaxSlideTimeSmp = this.defaultMaxSlideTimeSmp;

			copy.interpolationType = this.interpolationType;
			copy.sinusAddition = this.sinusAddition;
			copy.iirFilter = this.iirFilter;

			copy.optimizationMethod = this.optimizationMethod;

			copy.processStart = this.processStart;
			copy.processEnd = this.processEnd;

			copy.target = this.target;

			return copy;
		}

	}

}
