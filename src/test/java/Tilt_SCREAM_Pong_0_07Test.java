/*
 * These tests share one running sketch, started once by start() and reset by newRound() before
 * each test, so no test depends on another's leftovers. Each test sets fields, calls draw() or
 * drawPuck() on the test thread, and checks the result. The system properties "sms" and
 * "ess.input" feed the tilt and sound libraries, and press() and meetsThePaddleLineAt() set up
 * keys and puck positions.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import krister.Ess.AudioInput;

import org.junit.Before;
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
		// listFiles() returns null when there is no data folder in the working directory, so the
		// run must start from the project root.
		for (File f : new File("data").listFiles())
			Files.copy(f.toPath(), new File(folder, "data/" + f.getName()).toPath());
		sketch = new Tilt_SCREAM_Pong_0_07();
		PApplet.runSketch(new String[] { "--sketch-path=" + folder, "Tilt_SCREAM_Pong_0_07" }, sketch);
		// Waits until the sketch has drawn a few frames and then until the animation thread is
		// WAITING, so its draw() never runs alongside the tests' own calls.
		while (sketch.frameCount < 5)
			Thread.sleep(10);
		sketch.paused = true;
		for (Thread t : Thread.getAllStackTraces().keySet())
			while (t.getName().equals("Animation Thread") && t.getState() != Thread.State.WAITING)
				Thread.sleep(10);
	}

	@Before
	public void newRound() {
		// Clearing "sms" brings back the level, resting reading, and the zeroed smsXdamp and q = 0
		// keep tilt and key settings from carrying over into the next test.
		System.clearProperty("sms");
		sketch.smsXdamp = new float[12];
		sketch.q = 0;
		sketch.resetAll();
		sketch.mouseX = sketch.width / 2;
		sketch.draw();
	}

	static void press(int key, int keyCode) {
		sketch.key = (char) key;
		sketch.keyCode = keyCode;
		sketch.keyPressed();
	}

	// the puck will meet the paddle's line at x in its next frame
	static void meetsThePaddleLineAt(Tilt_SCREAM_Pong_0_07.pucks p, float x) {
		p.xpos = x;
		p.xdirection = 0;
		// One pixel short of the line height - 25 - s/2, heading down at speed 6, so the next step
		// crosses it; xdirection 0 keeps x fixed.
		p.ypos = sketch.height - 25 - p.s / 2 - 1;
		p.ydirection = 1;
		p.xspeed = p.yspeed = 6;
	}

	@Test(timeout = 10000)
	public void startsAndSendsThePaddlePlaceToItsServer() throws Exception {
		assertNotNull(sketch.font);
		assertNotNull(sketch.smfont);
		sketch.mouseX = sketch.width / 2 - 30;
		sketch.draw();
		String sent = "";
		// Collects text from any client until it ends with the current paddle place; the timeout
		// ends the wait if that text never arrives.
		while (!sent.endsWith(PApplet.str(sketch.paddleXloc1))) {
			Client fromSketch = sketch.myServer.available();
			if (fromSketch != null)
				sent += fromSketch.readString();
		}
		// Several places are sent with no separator, so the whole text is only checked to be one
		// or more decimals run together.
		assertTrue(sent.matches("([0-9]+\\.[0-9]+)+"));
	}

	@Test
	public void thePaddleFollowsTheMouseOrTheTiltAndQAndAChangeHowFar() {
		sketch.mouseX = sketch.width / 2 - 30;
		sketch.draw();
		float left = sketch.paddleXloc1;
		assertTrue(left < sketch.width / 2);
		press('q', 0);
		sketch.draw();
		assertTrue(sketch.paddleXloc1 < left);
		press('a', 0);
		press('a', 0);
		sketch.draw();
		assertTrue(sketch.paddleXloc1 > left);
		press('q', 0);
		sketch.mouseX = sketch.width / 2 + 30;
		sketch.draw();
		assertTrue(sketch.paddleXloc1 > sketch.width / 2);
		for (char k : "qqq".toCharArray())
			press(k, 0);
		sketch.draw();
		assertTrue(sketch.paddleXloc1 > sketch.width / 2);
		// An x reading of 30 moves the paddle left of centre even though the mouse is right of it.
		System.setProperty("sms", "30,0,255");
		sketch.draw();
		assertTrue(sketch.paddleXloc1 < sketch.width / 2);
	}

	@Test
	public void aPuckThatMeetsThePaddleGoesBackUpAndScores() {
		meetsThePaddleLineAt(sketch.p1, sketch.paddleXloc1);
		sketch.draw();
		assertEquals(-1, sketch.p1.ydirection);
		assertEquals(1, sketch.score);
	}

	@Test
	public void aPuckBouncesOffTheSideWallsAndTheTop() {
		Tilt_SCREAM_Pong_0_07.pucks p = sketch.p1;
		p.xpos = sketch.width;
		p.drawPuck(p);
		assertEquals(-1, p.xdirection);
		p.xpos = 0;
		p.drawPuck(p);
		assertEquals(1, p.xdirection);
		p.ypos = 0;
		p.ydirection = -1;
		p.drawPuck(p);
		assertEquals(1, p.ydirection);
	}

	@Test
	public void aHitNearThePaddlesMiddleSlowsThePuckAndOneOnItsEdgeSpeedsItUp() {
		Tilt_SCREAM_Pong_0_07.pucks p = sketch.p1;
		meetsThePaddleLineAt(p, sketch.paddleXloc1 + 10);
		p.drawPuck(p);
		// An offset of 10 gives 6 - 25/9.999, about 3.5, on both axes; an edge offset of 70 gives
		// 6 + 70/15, about 10.67, across and 6 + 70/25 = 8.8 down.
		assertEquals(6 - 25 / 9.999f, p.xspeed, 0.001);
		assertEquals(6 - 25 / 9.999f, p.yspeed, 0.001);
		meetsThePaddleLineAt(p, sketch.paddleXloc1 + 70);
		p.drawPuck(p);
		assertEquals(6 + 70 / 15f, p.xspeed, 0.001);
		assertEquals(6 + 70 / 25f, p.yspeed, 0.001);
	}

	@Test
	public void morePucksJoinAt5And15And25Points() {
		Tilt_SCREAM_Pong_0_07.pucks[] all = { sketch.p1, sketch.p2, sketch.p3, sketch.p4 };
		int[] joinAt = { 0, 5, 15, 25 };
		for (int n = 1; n <= 4; n++) {
			sketch.resetAll();
			// Scores 0, 5, 15 and 25 should bring 1, 2, 3 and 4 pucks in play after one draw, and
			// only those pucks should move.
			sketch.score = joinAt[n - 1];
			float[] before = new float[4];
			for (int i = 0; i < 4; i++)
				before[i] = all[i].ypos;
			sketch.draw();
			assertEquals(n, sketch.numPucks);
			for (int i = 0; i < 4; i++)
				assertEquals(i < n, all[i].ypos != before[i]);
		}
	}

	@Test(timeout = 10000)
	public void screamingWidensThePaddleAndSilenceLeavesIt() throws Exception {
		// 176400 random bytes make 88200 16-bit mono samples, two seconds at 44100 Hz; the fixed
		// seed makes every run use the same noise.
		byte[] noise = new byte[4 * 44100];
		new Random(1).nextBytes(noise);
		File scream = new File(folder, "scream.wav");
		AudioFormat mono = new AudioFormat(44100, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(noise), mono, noise.length / 2),
				AudioFileFormat.Type.WAVE, scream);
		System.setProperty("ess.input", scream.getPath());
		sketch.myInput = new AudioInput(sketch.bufferSize);
		sketch.myInput.start();
		while (sketch.myFFT.averages[0] < 0.5f)
			Thread.sleep(1);
		// This aims 70 past the paddle's edge, so the puck is only caught if padding has grown
		// past its resting 50.
		meetsThePaddleLineAt(sketch.p1, sketch.paddleXloc1 + sketch.pSize / 2 + 50 + 20);
		sketch.draw();
		assertTrue(sketch.padding > 50 + 20);
		assertEquals(1, sketch.score);
		// The file goes silent after its end, so the first average falls to 0 and padding should
		// drop back to 50.
		while (sketch.myFFT.averages[0] > 0)
			Thread.sleep(10);
		sketch.draw();
		assertEquals(50, sketch.padding, 0);
	}

	@Test
	public void shakingSpeedsThePucksUpAndLengthensTheirTrailsThenRestShortensThem() {
		Tilt_SCREAM_Pong_0_07.pucks p = sketch.p1;
		System.setProperty("sms", "0,0,120");
		sketch.draw();
		float speed = p.xspeed;
		for (int i = 0; i < 20; i++) {
			p.xpos = sketch.width / 2;
			p.ypos = sketch.height / 2;
			p.drawPuck(p);
		}
		// Each of the 20 calls adds 135/80, about 1.69, to xspeed, 33.75 in total.
		assertEquals(speed + 20 * 135 / 80f, p.xspeed, 0.01);
		assertEquals(23, p.trailLength);
		System.clearProperty("sms");
		sketch.draw();
		for (int i = 0; i < 20; i++)
			p.drawPuck(p);
		assertEquals(8, p.trailLength);
	}

	@Test
	public void aMissedPuckEndsTheGameOnTheHighScoreTableAndStartsAgain() throws Exception {
		File scores = new File(folder, "data/scores.txt");
		// Eleven scores go in; 45 lands between 50 and 40 and pushes 10 off, so the table stays
		// eleven long.
		Files.write(scores.toPath(), "110\n100\n90\n80\n70\n60\n50\n40\n30\n20\n10\n".getBytes());
		sketch.score = 45;
		sketch.p4.ypos = sketch.height;
		sketch.p4.drawPuck(sketch.p4);
		assertEquals(Arrays.asList("110", "100", "90", "80", "70", "60", "50", "45", "40", "30", "20"),
				Files.readAllLines(scores.toPath()));
		assertFalse(sketch.loopOn);
		assertEquals(0, sketch.score);
		assertTrue(sketch.p4.ypos < sketch.height / 2);
		// A score of 5 is below all eleven entries, so the last line stays "20".
		sketch.showpoints(5); // lower than all: the table keeps its scores
		assertEquals("20", Files.readAllLines(scores.toPath()).get(10));
	}

	@Test
	public void shiftPausesARunningGameAndSpaceOrShiftResumesIt() {
		sketch.loopOn = true;
		press(PApplet.CODED, PApplet.SHIFT);
		assertFalse(sketch.loopOn);
		press(' ', 0);
		assertTrue(sketch.loopOn);
		// Two presses of shift pause and then resume, so the game ends up running.
		press(PApplet.CODED, PApplet.SHIFT);
		press(PApplet.CODED, PApplet.SHIFT);
		assertTrue(sketch.loopOn);
	}
}
