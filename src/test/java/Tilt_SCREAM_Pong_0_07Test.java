import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.net.Client;

// The sketch as main() starts it, in a sketch folder of its own with a copy of data/; after a
// few frames of its own the animation thread is parked, and each test drives the frames itself.
public class Tilt_SCREAM_Pong_0_07Test {

	static Tilt_SCREAM_Pong_0_07 sketch;
	static File folder;

	@BeforeClass
	public static void start() throws Exception {
		folder = Files.createTempDirectory("pong").toFile();
		new File(folder, "data").mkdir();
		for (File f : new File("data").listFiles())
			Files.copy(f.toPath(), new File(folder, "data/" + f.getName()).toPath());
		sketch = new Tilt_SCREAM_Pong_0_07();
		PApplet.runSketch(new String[] { "--sketch-path=" + folder, "Tilt_SCREAM_Pong_0_07" }, sketch);
		while (sketch.frameCount < 5)
			Thread.sleep(10);
		sketch.paused = true;
		for (Thread t : Thread.getAllStackTraces().keySet())
			while (t.getName().equals("Animation Thread") && t.getState() != Thread.State.WAITING)
				Thread.sleep(10);
	}

	static String received() throws Exception {
		Client fromSketch;
		while ((fromSketch = sketch.myServer.available()) == null)
			Thread.sleep(10);
		return fromSketch.readString();
	}

	@Test(timeout = 10000)
	public void startsAndSendsThePaddlePlaceToItsServer() throws Exception {
		assertNotNull(sketch.font);
		assertNotNull(sketch.smfont);
		assertTrue(received().matches("([0-9]+\\.[0-9]+)+"));
		sketch.mouseX = sketch.width / 2 - 30;
		sketch.draw();
		assertEquals(PApplet.str(sketch.paddleXloc1), received());
		assertTrue(sketch.paddleXloc1 < sketch.width / 2);
	}
}
