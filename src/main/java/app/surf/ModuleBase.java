/*
 * Abstract base for modules that share the robot and the enemy map: each subclass must supply run,
 * while reset, update, the hit and bullet-collision hooks and paint do nothing unless overridden.
 */
package app.surf;

import java.awt.Graphics2D;

import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.TeamRobot;

/**
 * ModuleBase - contains boilerplate code for the modules
 */
public abstract class ModuleBase {

	TeamRobot robot;
	TargetMap enemies; // All the current enemies
	/**
	 * priority and enabled are only stored here; nothing in this class reads them.
	 */
	public int priority = 0;
	public boolean enabled = false;

	public ModuleBase(TeamRobot robot, TargetMap enemies) {
		this.robot = robot;
		this.enemies = enemies;
	}

	public void reset() {

	}

	public abstract void run();

	public void update() {

	}

	public void onHitByBullet(HitByBulletEvent e) {

	}

	public void onBulletHitBullet(BulletHitBulletEvent e) {

	}
	
	public void onHitRobot(HitRobotEvent e) {

	}

	public void paint(Graphics2D g) {

	}
}
