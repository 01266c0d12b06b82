/*
 * Stand-in for an outside movement simulation library that no registry serves: only the members
 * this robot calls, predicting its own movement by Robocode's rules.
 */
package apv;

import robocode.AdvancedRobot;

public class MovSim {

	// one predicted position per tick ahead, from the robot's velocity, heading and pending move and turn
	public MovSimStat[] predict(int ticks, AdvancedRobot robot) {
		MovSimStat[] stats = new MovSimStat[ticks];
		double x = robot.getX(), y = robot.getY();
		double velocity = robot.getVelocity();
		double heading = robot.getHeading();
		double distance = robot.getDistanceRemaining();
		double turn = robot.getTurnRemaining();
		for (int i = 0; i < ticks; i++) {
			double maxTurn = 10 - 0.75 * Math.abs(velocity);
			double turned = Math.max(-maxTurn, Math.min(maxTurn, turn));
			heading += turned;
			turn -= turned;
			double goal = Math.signum(distance) * Math.min(8, Math.abs(distance));
			if (velocity * goal < 0 || Math.abs(goal) < Math.abs(velocity)) {
				// deceleration, 2 a tick
				velocity = velocity > goal ? Math.max(goal, velocity - 2) : Math.min(goal, velocity + 2);
			} else {
				velocity = velocity > goal ? Math.max(goal, velocity - 1) : Math.min(goal, velocity + 1);
			}
			distance -= velocity;
			x += velocity * Math.sin(Math.toRadians(heading));
			y += velocity * Math.cos(Math.toRadians(heading));
			stats[i] = new MovSimStat(x, y);
		}
		return stats;
	}
}
