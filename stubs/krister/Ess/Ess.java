// Stand-in for Krister Olsson's Ess sound library, which no registry serves: a small working
// replacement with only the members the sketch calls. See AudioInput and FFT beside it.
package krister.Ess;

import processing.core.PApplet;

public class Ess {

	static PApplet sketch;

	public static void start(PApplet applet) {
		sketch = applet;
	}
}
