/*
 * Checks computeInterp directly on small synthetic waves, with no window running. parameters
 * builds a ParameterSet through the sketch instance and fixes the compression and split factors at
 * 1. ramp and a 40-sample sine give inputs whose segment starts can be worked out by hand. starts
 * turns the returned landmarks into a string of start indices to compare.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The rules of computeInterp that processing, export, play and the preview rest on.
 */
class ComputeInterpTest {
	/**
	 * The sketch is constructed but never run. ParameterSet is an inner class, so every set needs
	 * this instance as its outer object.
	 */
	slideCrusher sketch = new slideCrusher();

	slideCrusher.ParameterSet parameters(int optimizationMethod, int interpolationType, float maxSlideTimeSmp) {
		slideCrusher.ParameterSet pSet = sketch.new ParameterSet();
		pSet.optimizationMethod = optimizationMethod;
		pSet.interpolationType = interpolationType;
		pSet.defaultMaxSlideTimeSmp = maxSlideTimeSmp;
		pSet.compressionFactor = 1;
		pSet.zeroesToSplit = 1;
		return pSet;
	}

	static double[] ramp(int length, double step) {
		double[] wave = new double[length];
		for (int i = 0; i < length; i++) {
			wave[i] = step * i;
		}
		return wave;
	}

	/**
	 * Collects the indices below upTo whose landmark is set, space separated, for example "0 7 14
	 * 21".
	 */
	String starts(double[] wave, slideCrusher.ParameterSet pSet, int upTo) {
		boolean[] landmarks = sketch.computeInterp(wave, null, pSet).landmarks;
		StringBuilder starts = new StringBuilder();
		for (int i = 0; i < upTo; i++) {
			if (landmarks[i]) {
				starts.append(i).append(' ');
			}
		}
		return starts.toString().trim();
	}

	@Test
	void optimizationMethodsPlaceSegmentStarts() {
		double[] ramp = ramp(100, 0.001);
		// With no optimization, segments are cut at every maxSlideTimeSmp samples, here every 7.
		assertEquals("0 7 14 21", starts(ramp, parameters(0, 0, 7), 28));

		// integral: a held ramp of 0.001 errs 0.045 over 10 samples and 0.055 over 11
		slideCrusher.ParameterSet integral = parameters(1, 0, 50);
		integral.totalDifferenceThreshold = 0.05f;
		assertEquals("0 10 20 30", starts(ramp, integral, 40));

		// gap: the jump between a segment's ends stays under the threshold
		slideCrusher.ParameterSet gap = parameters(2, 0, 50);
		gap.totalDifferenceThreshold = 0.0105f;
		// Ten steps from a start the ramp has moved 0.010, under 0.0105, while eleven steps would
		// give 0.011, so each segment spans 10 samples.
		assertEquals("0 10 20 30", starts(ramp, gap, 40));

		double[] sine = new double[400];
		for (int i = 0; i < sine.length; i++) {
			// The half-sample phase keeps every sample off zero, so the wave crosses zero between
			// samples 19 and 20, 39 and 40, and so on.
			sine[i] = 0.5 * Math.sin(2 * Math.PI * (i + 0.5) / 40);
		}
		slideCrusher.ParameterSet zero = parameters(3, 0, 1000);
		// Zero optimization starts a segment at each crossing, every half period of 20 samples.
		assertEquals("0 20 40 60", starts(sine, zero, 80));
		zero.zeroesToSkip = 1;
		// Skipping one crossing doubles the spacing to 40; splitting in two below halves it to 10.
		assertEquals("0 40 80", starts(sine, zero, 120));
		zero.zeroesToSkip = 0;
		zero.zeroesToSplit = 2;
		assertEquals("0 10 20 30", starts(sine, zero, 40));

		// peak: the segment runs to the value farthest from its start within the limit
		assertEquals("0 29", starts(sine, parameters(4, 0, 30), 30));
	}

	@Test
	void interpolationsFillSegments() {
		double[] ramp = ramp(40, 0.01);
		// Segments of 10 on a 0.01 ramp run from 0 to 0.1. Sample and hold keeps 0 at sample 5,
		// and linear gives the midpoint 0.05.
		assertEquals(0.0, sketch.computeInterp(ramp, null, parameters(0, 0, 10)).nSampleProcessed[5], 1e-9);
		assertEquals(0.05, sketch.computeInterp(ramp, null, parameters(0, 1, 10)).nSampleProcessed[5], 1e-6);
		double[] sCurve = sketch.computeInterp(ramp, null, parameters(0, 2, 10)).nSampleProcessed;
		assertEquals(0.05, sCurve[5], 1e-6);
		// Sample 2 of 10 maps to -0.6 on a -1..1 scale, so the value is 0.05·(1 +
		// tanh(-0.6)/tanh(1)).
		assertEquals(0.05 * (1 + Math.tanh(-0.6) / Math.tanh(1)), sCurve[2], 1e-6);
		// saw: from the lower end to the higher, whichever comes first
		double[] saw = sketch.computeInterp(ramp(40, -0.01), null, parameters(0, 3, 10)).nSampleProcessed;
		// On a falling ramp the lower end is the segment's last value, -0.1, so the saw starts
		// there and climbs to -0.05 by sample 5.
		assertEquals(-0.1, saw[0], 1e-6);
		assertEquals(-0.05, saw[5], 1e-6);
		double[] velvet = sketch.computeInterp(ramp, null, parameters(0, 4, 10)).nSampleProcessed;
		// Sample 10 opens a segment and keeps its input 0.1, while the next sample is 0.
		assertEquals(0.1, velvet[10], 1e-9);
		assertEquals(0.0, velvet[11], 1e-9);
		assertEquals(0.0, sketch.computeInterp(ramp, null, parameters(0, 5, 10)).nSampleProcessed[15], 1e-9);
	}

	@Test
	void sinusAndFilterShapeTheOutputWithinRange() {
		double[] ramp = ramp(40, 0.01);
		slideCrusher.ParameterSet sinus = parameters(0, 0, 10);
		sinus.sinusAddition = 0.5f;
		// a sine period over the segment, scaled by its input range 0.1..0.19
		assertEquals(0.1 + Math.sin(0.4 * Math.PI) * 0.09 * 0.5, sketch.computeInterp(ramp, null, sinus).nSampleProcessed[12], 1e-6);

		slideCrusher.ParameterSet filter = parameters(0, 0, 10);
		filter.iirFilter = 0.5f;
		double[] filtered = sketch.computeInterp(ramp, null, filter).nSampleProcessed;
		// The filter mixes half of the held value with half of the previous output.
		assertEquals(0.5 * 0.1 + 0.5 * filtered[9], filtered[10], 1e-9);

		sinus.sinusAddition = 8;
		// Even with a ramp reaching 1.95 and a sine eight times its range, every output stays
		// within [-1, 1].
		for (double value : sketch.computeInterp(ramp(40, 0.05), null, sinus).nSampleProcessed) {
			assertTrue(value <= 1 && value >= -1);
		}
	}
}
