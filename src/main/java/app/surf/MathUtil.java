package app.surf;

import robocode.AdvancedRobot;

/**
 * MathUtil - angle and distance helpers; angles are compass degrees, 0 along +y, 90 along +x
 */
public class MathUtil {

	// bearing from the first point to the second, in [0, 360)
	public static double absoluteBearing(double x1, double y1, double x2, double y2) {
		double bearing = Math.toDegrees(Math.atan2(x2 - x1, y2 - y1));
		return bearing < 0 ? bearing + 360 : bearing;
	}

	public static double bearingTo(AdvancedRobot robot, double x, double y) {
		return absoluteBearing(robot.getX(), robot.getY(), x, y);
	}

	public static double distance(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

	public static double distanceTo(AdvancedRobot robot, double x, double y) {
		return distance(robot.getX(), robot.getY(), x, y);
	}

	public static double robotDistanceTo(AdvancedRobot robot, double x, double y) {
		return distanceTo(robot, x, y);
	}

	public static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	public static double cos(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}

	// the angle in (-180, 180]
	public static double normalRelativeAngle(double degrees) {
		double angle = degrees % 360;
		if (angle > 180) {
			angle -= 360;
		} else if (angle <= -180) {
			angle += 360;
		}
		return angle;
	}

	public static double normalizeRelative(double degrees) {
		return normalRelativeAngle(degrees);
	}

	// turns the body toward the absolute heading
	public static void steerTowards(AdvancedRobot robot, double angle) {
		robot.setTurnRight(normalRelativeAngle(angle - robot.getHeading()));
	}
}
