/*
 * Runs a pong game as a Processing sketch, steered by the motion sensor's tilt and by microphone
 * loudness. Each frame, draw smooths the tilt reading into a paddle position, falling back to the
 * mouse when the smoothed tilt is exactly zero. It widens the paddle with the FFT level and moves
 * the pucks. The pucks share the applet's score, minSpeed, numPucks and paddle fields, so a miss
 * by any puck ends the round through showpoints and resetAll. Paddle positions are sent as text
 * through a server and a client on the same local port.
 */
import krister.Ess.AudioInput;
import krister.Ess.Ess;
import krister.Ess.FFT;

import processing.core.PApplet;
import processing.core.PFont;
import processing.net.Client;
import processing.net.Server;

import sms.Unimotion;

/**
 * The constructor runs initFields before Processing calls setup, so the pucks are built while the
 * window has no size yet.
 */
public class Tilt_SCREAM_Pong_0_07 extends PApplet {

	///net capabilities///
	Server myServer; // declare server, client for network play
	Client myClient;
	/////

	//////SOUND CAPABILITIES/////
	int bufferSize, steps;
	/**
	 * steps is computed in setup as bufferSize / numAverages, which is 8 with the values set here.
	 */
	float limitDiff;
	int numAverages;
	float myDamp, maxLimit, minLimit;
	FFT myFFT;
	AudioInput myInput;
	//////////////////////

	//// TILT CAPABILITIES///
	float smsX, smsY, smsZ, smsXten;
	/**
	 * Holds the last 12 raw X tilt samples; draw averages them into smsX to steady the paddle.
	 */
	float[] smsXdamp;
	//// TILT CAPABILITIES ///

	float xpos, ypos;
	int score, q;
	float minSpeed;
	int numPucks, pSize, pThickness;
	float padding;
	float paddleXloc1, paddleXloc2;
	
	pucks p1;
	pucks p2;
	pucks p3;
	pucks p4;
	paddle pad1; // used to display graphic paddles, not representative of actual coordinates.
	paddle pad2;

	boolean loopOn, singlePlayer;
	PFont font, smfont;

	public void setup() {
		size(displayWidth, displayHeight - 45);
		resetAll(); // the pucks were made before the window had its size
		noCursor();

		font = loadFont("Bauhaus93-200.vlw");
		smfont = loadFont("Bauhaus93-18.vlw");
		smooth();
		Ess.start(this); // start up Ess

		/////SOUND SETUP/////
		bufferSize = 8; //smaller buffer size == faster response
		// The FFT uses the same buffer size as the input so getSpectrum can read each buffer
		// whole.
		myInput = new AudioInput(bufferSize);
		myFFT = new FFT(bufferSize);
		myFFT.equalizer(true);
		minLimit = 0.005f;
		maxLimit = 0.05f;
		myFFT.limits(minLimit, maxLimit);
		myFFT.damp(myDamp);
		myFFT.averages(numAverages);
		// numAverages must not be zero, or this integer division throws.
		steps = bufferSize / numAverages;
		myInput.start();
		/////SOUND SETUP/////

		frameRate(30);

		// The server and the client share port 5204 on the local host, so draw's write and read
		// pass paddle positions through this connection.
		myServer = new Server(this, 5204); //starts network server, sets port.
		myClient = new Client(this, "127.0.0.1", 5204); //starts network client, sets host and port

	} // setup

	public void draw() {

		////// SMS SPECIFIC EVENTS ///////
		int[] smsArray = Unimotion.getSMSArray();
		// Pushes the newest sample onto the end, then reverse, shorten, reverse drops the oldest
		// one at the front, so the window stays at 12 entries.
		smsXdamp = append(smsXdamp, smsArray[0]);
		smsXdamp = reverse(smsXdamp);
		smsXdamp = shorten(smsXdamp);
		smsXdamp = reverse(smsXdamp);

		for (int i = 0; i < smsXdamp.length; i++) {
			smsXten += smsXdamp[i]; 			//add each number
		}
		// smsXten only accumulates in the loop above, so it is reset to zero after each use.
		smsX = smsXten / smsXdamp.length; //divide by numElements
		if (smsX == 0) 
			smsX = (width / 2 - mouseX) / max(3 - q, 1);
		smsXten = 0;
		smsY = smsArray[1];
		smsZ = 255 - smsArray[2];
		//////// SMS SPECIFIC EVENTS ////////


		padding = 50 + myFFT.averages[0] * 600; 		//increase padding of paddle w/sound input
		background(150);

		////////draw dot grid////////
		float xstep = 25;
		// The grid extends past every edge so that no blank corners show when dots() rotates it.
		// Dot size grows with distance from paddle 1, which still holds last frame's position at
		// this point.
		for (float x = -width / xstep * 2; x <= width + width / xstep * 2; x += width / xstep) {
			for (float y = -width / xstep * 6; y <= height + width / xstep * 6; y += width / xstep) {
				dots(x, y, 0, dist(x, y, paddleXloc1, height) / 150);
			}
		}

		// The tilt gain is (width/2) / constrain(60-q, 1, 130), taken in integer division. For
		// example, width 1200 and q=0 give 10 px per unit, so smsX=-20 moves the paddle to 800,
		// clamped to the screen.
		paddleXloc1 = constrain(width / 2 + width / 2 / constrain(60 - q, 1, 130) * -smsX, 0, width);
		myClient.write(str(paddleXloc1));
		pad1.drawPaddle(pad1, paddleXloc1, height - 20);

		if (!singlePlayer) {
			// The other player's position arrives as text, and parseFloat turns it back into a
			// number.
			paddleXloc2 = PApplet.parseFloat(myClient.read());
			pad2.drawPaddle(pad2, paddleXloc2, 20);
		}

		/////pucks/////
		p1.drawPuck(p1);

		if (this.singlePlayer) {
			// In single-player mode, extra pucks join at scores of 5, 15 and 25, and numPucks
			// follows the highest threshold reached.
			if (score >= 5) {
				p2.drawPuck(p2);
				numPucks = 2;
			}
			if (score >= 15) {
				p3.drawPuck(p3);
				numPucks = 3;
			}
			if (score >= 25) {
				p4.drawPuck(p4);
				numPucks = 4;
			}
		}

		// The speed floor rises with score but is shared among the pucks. For example, a score of
		// 10 with 2 pucks gives 6 + 6 = 12.
		minSpeed = 6 + score * 1.2f / numPucks;
		fill(0);
		textFont(font, 48);
		textAlign(LEFT);
		text(score, 10, 50);
	}


	public void keyPressed() {

		if (key == 'q') {
			q = q + 1;
			println(q);
		}
		if (key == 'a') {
			q = q - 1;
			println(q);
		}

		// Shift pauses while running. Because of the else-if, that same press cannot fall through
		// and resume, so space or Shift resumes only when paused.
		if (loopOn && (key == CODED && keyCode == SHIFT)) {
			noLoop();
			loopOn = false;
		} else if ((key == ' ' || (key == CODED && keyCode == SHIFT)) && loopOn == false) {
			loop();
			loopOn = true;
		}

	}

	public void dots(float x, float y, int index, float mySize) {
		pushMatrix();
		translate(width / 2, height / 2);
		// Rotates the whole grid about the screen center by smsX/4 degrees, with colours shifting
		// by tilt.
		rotate(radians(90 * smsX / 360));
		pushMatrix();
		translate(-width / 2, -height / 2);
		translate(x, y);
		fill(255 * x / width + smsX + 20, 255 * y / height - smsY - 95, 255 * y / height - smsY - 95);
		noStroke();
		rectMode(CENTER);
		rect(0, 0, mySize, mySize);
		popMatrix();
		popMatrix();
	}

	//////SOUND FUNCTION//////
	public void audioInputData(AudioInput theInput) {
		// Fills myFFT from the newest input buffer; draw and drawPaddle read the level through
		// averages[0].
		myFFT.getSpectrum(myInput);
	}

	/**
	 * Each restart also sets numPucks to 1 and score to 0, so the game state resets along with the
	 * puck paths.
	 */
	public void resetAll() { //has pucks generate new trajectory by calling restart()
		p1.restart();
		p2.restart();
		p3.restart();
		p4.restart();
	}

	public void showpoints(int points) {

		background(0);
		String[] pointsArray = loadStrings("data/scores.txt");
		// Appends the current score, sorts ascending, then reverses and shortens to drop the
		// lowest entry. This keeps the file's entry count fixed. For example, 12, 7, 3 plus 9
		// gives 12, 9, 7.
		pointsArray = append(pointsArray, str(points));
		float[] pointsSort = new float[pointsArray.length];

		for (int i = 0; i < pointsArray.length; i++) {
			pointsSort[i] = PApplet.parseInt(pointsArray[i]) / 10.f;
		}

		pointsSort = sort(pointsSort);

		for (int i = 0; i < pointsArray.length; i++) {
			pointsSort[i] = pointsSort[i] * 10;
			pointsArray[i] = nf(pointsSort[i], 1, 0);
		}

		pointsArray = reverse(pointsArray);
		pointsArray = shorten(pointsArray);

		// Shows all but the last saved entry. Any entry equal to the current score is drawn in
		// red.
		for (int i = 0; i < pointsArray.length - 1; i++) {
			textSize(50);
			pushMatrix();
			translate(width * 5 / 6, height / 5 + i * (textAscent() + 15));
			textAlign(RIGHT);

			if (points == PApplet.parseInt(pointsArray[i])) 
				fill(255, 0, 0);
			else
				fill(255);
			
			text(pointsArray[i], 0, 0);
			fill(255);
			// The rank numbers sit left of the widest, top entry, so they line up in one column.
			text(i + 1 + ". ", -textWidth(pointsArray[0]), 0);
			popMatrix();
		}

		saveStrings("data/scores.txt", pointsArray);

		String[] instrText = loadStrings("data/instructions.txt");
		textAlign(LEFT);
		textFont(smfont);
		textSize(18);
		fill(150, 150, 150);
		for (int i = 0; i < instrText.length; i++) {
			pushMatrix();
			// Starts the instruction block high enough that its last line ends near the bottom
			// edge.
			translate(20, height - instrText.length * (textAscent() + 5));
			text(instrText[i], 0, i * (textAscent() + 5));
			popMatrix();
		}

		pushMatrix();
		translate(width / 2 - textWidth(str(points)) / 2, height / 2);
		fill(50 + abs(smsX) * 20, 50 + abs(smsY) * 20, 50 + abs(smsZ) * 20);
		textAlign(CENTER);
		textFont(font, 200);
		text(points, 0, 0);

		popMatrix();

		// Freezes the results screen until space or Shift calls loop() again in keyPressed.
		noLoop();
		loopOn = false;
	}

	public static void main(String args[]) {
		PApplet.main(new String[] { "Tilt_SCREAM_Pong_0_07" });
	}

	private final void initFields() {
		minSpeed = 3;
		numPucks = 1;

		p1 = new pucks();
		p2 = new pucks();
		p3 = new pucks();
		p4 = new pucks();

		pSize = 100;
		pThickness = 15;

		pad1 = new paddle();
		pad2 = new paddle();

		loopOn = true;
		singlePlayer = true;

		numAverages = 1;
		myDamp = 0.003f;

		smsXten = 0;
		smsXdamp = new float[12];

		score = 0;
		q = 0;
	}

	public Tilt_SCREAM_Pong_0_07() {
		initFields();
	}

	class paddle {

		private final void init() {
			// Holds half of the shared thickness, so the stripes in drawPaddle run from -half to
			// +half around the paddle's center line.
			pThicknessH = pThickness / 2;
		}

		paddle() {
			init();
		}

		int pThicknessH;
		float padding;

		public void drawPaddle(paddle p, float x, float y) {
			// Draws mirrored vertical stripes outward from the center. Their alpha fades as i
			// grows, and the reach is widened by the current loudness.
			p.padding = 50 + myFFT.averages[0] * 600;
			pushMatrix();
			translate(x, y);
			fill(255, 20, 0, 100); // filling paddle
			for (int i = 1; i < (pSize / 2 + p.padding); i++) {
				stroke(100 + score * 5, 100, 100, (20 + pSize + p.padding * 2 - i));
				strokeWeight(0.75f);
				line(i, -p.pThicknessH, i, p.pThicknessH);
				line(-i, -p.pThicknessH, -i, p.pThicknessH);
			}
			stroke(255); // stroke for border of paddle
			strokeWeight(0.5f);
			rectMode(CENTER);
			noFill();
			// The border uses the applet's padding set in draw, not p.padding.
			rect(0, 0, -pSize - padding * 2, pThickness);
			popMatrix();
		}
	}

	class pucks {
		private final void init() {
			xspeed = random(minSpeed, 6);
			yspeed = random(minSpeed, 8);
			xdirection = 1;
			ydirection = 1;
			s = 70;
			xpos = random(s, width / 2);
			ypos = random(s, height / 2);
			trailLength = 20;
			csX = new float[trailLength];
			csY = new float[trailLength];
			updateTimer = 0;
		}

		pucks() {
			init();
		}

		float xspeed, yspeed;
		int xdirection, ydirection, s;
		float xpos, ypos;
		int trailLength;
		float[] csX;
		float[] csY;
		long updateTimer;

		public void restart() {
			xspeed = random(minSpeed, 6);
			yspeed = random(minSpeed, 8);
			xdirection = 1;
			ydirection = 1;
			xpos = random(s, width / 2);
			ypos = random(s, height / 2);
			for (int i = 0; i < trailLength; i++) {
				csX[i] = xpos;
				csY[i] = ypos;
			}
			numPucks = 1;
			score = 0;
		}

		/**
		 * Callers pass the puck itself, so p and the unqualified fields name the same object.
		 */
		public void drawPuck(pucks p) {

			// Clamping every frame keeps the paddle-center slowdown below from stalling or
			// reversing a puck.
			if (p.xspeed < minSpeed)
				p.xspeed = minSpeed;
			if (p.yspeed < minSpeed)
				p.yspeed = minSpeed;
			p.xpos += p.xspeed * p.xdirection;
			p.ypos += p.yspeed * p.ydirection;

			updateTimer = millis();
			// Loud tilt along Z (|smsZ| > 10) speeds the puck by |smsZ|/80 per frame, so 90 adds
			// 1.125, and lengthens the trail up to 23. Otherwise the puck slows slightly and the
			// trail shrinks to 8.
			if (abs(smsZ) > 10) {

				xspeed = xspeed + abs(smsZ) / 80;
				yspeed = yspeed + abs(smsZ) / 80;
				if (trailLength < 23) {
					trailLength++;
					csX = append(csX, xpos);
					csY = append(csY, ypos);
				}
			} else {
				xspeed = xspeed - abs(smsZ) / 80;
				yspeed = yspeed - abs(smsZ) / 80;
				if (trailLength > 8) {
					trailLength--;
					csX = reverse(csX);
					csX = shorten(csX);
					csX = reverse(csX);
					csY = reverse(csY);
					csY = shorten(csY);
					csY = reverse(csY);
				}
			}

			if (p.xpos > width - p.s / 2) {
				p.xpos = width - p.s / 2;
				p.xdirection *= -1;
				xspeed = xspeed + 0.5f;
				yspeed = yspeed + 0.5f;
			}

			if (p.xpos < p.s / 2) {
				p.xpos = p.s / 2;
				p.xdirection *= -1;
				xspeed = xspeed + 0.5f;
				yspeed = yspeed + 0.5f;
			}

			// The top wall reflects only in single-player mode; in two-player mode, passing the
			// top ends the round below.
			if (singlePlayer && p.ypos < p.s / 2) {
				p.ydirection *= -1;
				xspeed = xspeed + 0.5f;
				yspeed = yspeed + 0.5f;
			}

			if (!singlePlayer) {
				if (singlePlayer == false && p.ypos < p.s / 2) {
					showpoints(score);
					resetAll();
				}

				float line2 = 25;
				float leftBounds2 = paddleXloc2 - pSize / 2 - padding;
				float rightBounds2 = paddleXloc2 + pSize / 2 + padding;

				if (((p.ypos - p.s / 2) < line2) && (p.xpos > leftBounds2) && (p.xpos < rightBounds2)) {

					// A hit within pSize/2 of the paddle center slows the puck by 25/distance, so
					// 5 px slows it by 5. A hit on the padded edges speeds it by distance/15 and
					// distance/25, and flashes red with alpha distance/10.
					if (p.xpos > leftBounds2 + padding && p.xpos < rightBounds2 - padding) {
						p.xspeed = p.xspeed - 25 / abs(paddleXloc2 - p.xpos + 0.001f);
						p.yspeed = p.yspeed - 25 / abs(paddleXloc2 - p.xpos + 0.001f); //calculate bounce angle
					} else {
						p.xspeed = p.xspeed + abs(paddleXloc2 - p.xpos) / 15;
						p.yspeed = p.yspeed + abs(paddleXloc2 - p.xpos) / 25; //speed up bouncing off of sides b/c paddle always moving
						background(255, 0, 0, abs(paddleXloc2 - p.xpos) / 10);
					}
					p.ypos = line2 + p.s / 2;
					p.ydirection *= -1;
					score = score + 1;
				}
			}

			// The miss check runs before the paddle check, so a puck past the bottom margin ends
			// the round even if it is within the paddle's span.
			if (p.ypos > height - p.s / 2) {
				showpoints(score);
				resetAll();
			} // if User doesn't control paddle in time, restart

			float line1 = height - 20 - 5;
			float leftBounds1 = paddleXloc1 - pSize / 2 - padding;
			float rightBounds1 = paddleXloc1 + pSize / 2 + padding;

			if (((p.ypos + p.s / 2) > line1) && (p.xpos > leftBounds1) && (p.xpos < rightBounds1)) {

				if ((p.xpos) > leftBounds1 + padding && p.xpos < rightBounds1 - padding) {
					p.xspeed = p.xspeed - 25 / abs(paddleXloc1 - p.xpos + 0.001f);
					p.yspeed = p.yspeed - 25 / abs(paddleXloc1 - p.xpos + 0.001f); //calculate bounce angle
				} else {
					p.xspeed = p.xspeed + abs(paddleXloc1 - p.xpos) / 15;
					p.yspeed = p.yspeed + abs(paddleXloc1 - p.xpos) / 25; //speed up bouncing off of sides b/c paddle always moving
					background(255, 0, 0, abs(paddleXloc1 - p.xpos) / 10);
				}
				p.ypos = line1 - p.s / 2;
				p.ydirection *= -1;
				score = score + 1;
			}

			ellipseMode(CENTER);
			for (int i = 0; i < trailLength; i++) {
				pushMatrix();
				translate(p.csX[i], p.csY[i]);
				// Colour runs from blue to red as xspeed nears 12. Alpha grows with the index, so
				// newer trail entries are more opaque.
				fill(50 + 205 * xspeed / 12, 0, 255 - 205 * xspeed / 12, i * trailLength / 5);
				noStroke();
				ellipse(0, 0, p.s, p.s);
				popMatrix();
			}

			// Shifts the trail by dropping the oldest position and appending the current one,
			// keeping its length at trailLength.
			p.csX = reverse(p.csX);
			p.csX = shorten(p.csX);
			p.csX = reverse(p.csX);
			p.csX = append(p.csX, p.xpos);
			p.csY = reverse(p.csY);
			p.csY = shorten(p.csY);
			p.csY = reverse(p.csY);
			p.csY = append(p.csY, p.ypos);

			pushMatrix();
			translate(p.xpos, p.ypos);
			stroke(255);
			strokeWeight(0.5f);
			fill(50 + 205 * xspeed / 12, 0, 255 - 205 * xspeed / 12, 100);
			ellipse(0, 0, p.s, p.s);
			popMatrix();
		}

	}

}
