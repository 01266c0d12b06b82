package app.surf;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * Enemy - what is known of one scanned robot
 */
public class Enemy {

	private TeamRobot robot;
	public String name;
	public double x, y; // absolute position
	public double heading;
	public double velocity;
	public double energy = 100;
	public long lastScanTime;
	public boolean alive = true;
	public boolean stopped = false;
	public String summary = "";
	private int bulletsHitBullets = 0;

	public Enemy(TeamRobot robot, String name) {
		this.robot = robot;
		this.name = name;
	}

	// reset for new round; no scan of it yet
	public void reset() {
		lastScanTime = 0;
		alive = true;
		energy = 100;
		stopped = false;
	}

	// update for this tick
	public void update() {
		stopped = (velocity == 0);
		summary = name + ": energy=" + energy + " velocity=" + velocity + " bullets hit by ours=" + bulletsHitBullets;
	}

	public void onScanned(ScannedRobotEvent e) {
		double bearing = robot.getHeading() + e.getBearing();
		x = robot.getX() + e.getDistance() * MathUtil.sin(bearing);
		y = robot.getY() + e.getDistance() * MathUtil.cos(bearing);
		heading = e.getHeading();
		velocity = e.getVelocity();
		energy = e.getEnergy();
		lastScanTime = e.getTime();
		alive = true;
	}

	public void onBulletHit(BulletHitEvent e) {
		energy = e.getEnergy();
	}

	public void onHitRobot(HitRobotEvent e) {
		energy = e.getEnergy();
	}

	public void onHitByBullet(HitByBulletEvent e) {
		// a hit gives the shooter back three times the bullet's power
		energy += 3 * e.getPower();
	}

	public void onBulletHitBullet(BulletHitBulletEvent e) {
		bulletsHitBullets++;
	}

	/**
	 * threatLevel - lower means a likelier target: the distance, grown by the enemy's energy
	 */
	public double threatLevel(TeamRobot robot) {
		return MathUtil.distanceTo(robot, x, y) * (1 + energy / 100);
	}
}
