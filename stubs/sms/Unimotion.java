// Stand-in for the Unimotion library, which reads a Mac laptop's sudden motion sensor (a device,
// absent here). With no sensor it reports the machine lying level and at rest: {0, 0, 255}.
// The system property "sms", read on each call, gives another reading as "x,y,z" (e.g. 30,0,255).
package sms;

public class Unimotion {

	public static int[] getSMSArray() {
		String[] reading = System.getProperty("sms", "0,0,255").split(",");
		int[] xyz = new int[3];
		for (int i = 0; i < 3; i++)
			xyz[i] = Integer.parseInt(reading[i].trim());
		return xyz;
	}
}
