// Stand-in for Ess's AudioInput: reads mono samples, bufferSize at a time, from the default
// microphone, or from the sound file (WAV) that the system property "ess.input" names, paced at
// its own rate and silent after its end; after each buffer it calls the sketch's
// audioInputData(AudioInput). With neither, it says so in one line and stays silent.
package krister.Ess;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

public class AudioInput implements Runnable {

	float[] buffer;

	public AudioInput(int bufferSize) {
		buffer = new float[bufferSize];
	}

	public void start() {
		Thread reader = new Thread(this, "AudioInput");
		reader.setDaemon(true);
		reader.start();
	}

	public void run() {
		String file = System.getProperty("ess.input");
		try {
			AudioInputStream in = file != null ? AudioSystem.getAudioInputStream(new File(file)) : microphone();
			AudioFormat format = in.getFormat();
			int channels = format.getChannels();
			in = AudioSystem.getAudioInputStream(new AudioFormat(format.getSampleRate(), 16, channels, true, false), in);
			byte[] bytes = new byte[buffer.length * channels * 2];
			Method callback = Ess.sketch.getClass().getMethod("audioInputData", AudioInput.class);
			long begin = System.nanoTime();
			for (long frames = 0;; frames += buffer.length) {
				Arrays.fill(bytes, in.readNBytes(bytes, 0, bytes.length), bytes.length, (byte) 0);
				for (int i = 0; i < buffer.length; i++) {
					float sum = 0;
					for (int c = 0; c < channels; c++) {
						int at = (i * channels + c) * 2;
						sum += (short) ((bytes[at] & 0xff) | (bytes[at + 1] << 8)) / 32768f;
					}
					buffer[i] = sum / channels;
				}
				long ahead = begin + (long) (frames * 1e9 / format.getSampleRate()) - System.nanoTime();
				if (ahead > 1000000)
					Thread.sleep(ahead / 1000000);
				callback.invoke(Ess.sketch, this);
			}
		} catch (Exception e) {
			System.out.println("AudioInput: no sound input, staying silent (" + e + ")");
		}
	}

	static AudioInputStream microphone() throws Exception {
		AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
		TargetDataLine line = AudioSystem.getTargetDataLine(format);
		line.open(format);
		line.start();
		return new AudioInputStream(line);
	}
}
