// Stand-in for Ess's FFT: the magnitude spectrum of an AudioInput's latest buffer, bufferSize/2
// bands, each mapped from [min, max] onto [0, 1], falling by at most damp a call, and averaged
// into equal groups. The transform itself is commons-math3's.
package krister.Ess;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class FFT {

	static final FastFourierTransformer TRANSFORM = new FastFourierTransformer(DftNormalization.STANDARD);

	public float[] averages;
	float[] spectrum;
	boolean equalizer;
	float minLimit, maxLimit, damp;

	public FFT(int bufferSize) {
		spectrum = new float[bufferSize / 2];
	}

	public void equalizer(boolean on) {
		equalizer = on;
	}

	public void limits(float min, float max) {
		minLimit = min;
		maxLimit = max;
	}

	public void damp(float d) {
		damp = d;
	}

	public void averages(int n) {
		averages = new float[n];
	}

	public void getSpectrum(AudioInput input) {
		double[] samples = new double[input.buffer.length];
		for (int i = 0; i < samples.length; i++)
			samples[i] = input.buffer[i];
		Complex[] bins = TRANSFORM.transform(samples, TransformType.FORWARD);
		for (int i = 0; i < spectrum.length; i++) {
			float band = (float) bins[i].abs() * 2 / samples.length * (equalizer ? i + 1 : 1);
			band = Math.min(Math.max((band - minLimit) / (maxLimit - minLimit), 0), 1);
			spectrum[i] = Math.max(band, spectrum[i] - damp);
		}
		int group = spectrum.length / averages.length;
		for (int a = 0; a < averages.length; a++) {
			float sum = 0;
			for (int i = a * group; i < (a + 1) * group; i++)
				sum += spectrum[i];
			averages[a] = sum / group;
		}
	}
}
