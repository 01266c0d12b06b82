package app.surf;

import robocode.AdvancedRobot;

/**
 * Utils - WaveSurfer's names for the MathUtil helpers
 */
public class Utils extends MathUtil {

	// despite its name, the absolute bearing from the first point to the second
	public static double distanceBetween(double x1, double y1, double x2, double y2) {
		return absoluteBearing(x1, y1, x2, y2);
	}

	public static double distanceFromRobot(AdvancedRobot robot, double x, double y) {
		return distanceTo(robot, x, y);
	}

	// match error of one feature difference
	public static double bin(double x) {
		return Math.abs(x * x * x);
	}
}
