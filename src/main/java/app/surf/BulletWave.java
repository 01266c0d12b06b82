package app.surf;

import robocode.AdvancedRobot;

/**
 * Wave of a fired bullet, measured from its fire time.
 */
public class BulletWave {
	public boolean logged = false;
	public double originX;
	public double originY;
	public double bulletPower;
	public double bulletSpeed;
	public double initialDistance; // distance from target to bullet origin at fire time
	public double targetX;
	public double targetY;
	
	public double heading; // enemy heading while computing, then the sign of the offset angle
	public double velocity; // absolute enemy velocity
	public double offsetAngle; // angle between travel direction and the bearing from the origin
	public double advancingVelocity; // absolute advancing velocity, truncated to int
	public double wallDistance; // distance to the wall along the travel direction; negative when the wall behind is closer
	public double acceleration;
	public long fireTime; // fire time
	public boolean hit = false;
	public boolean broken = false;
	public double score=0.0;
	
	public double flattener4;
	public double flattener6;
	public double flattener10;
	public double timeStep;
	public double lastDistance;
	public double hitX;
	public double hitY;
	
	public BulletWave(AdvancedRobot robot, // robot wave belongs to 
			long fireTime, // bullet fire time
			double originX, // x at fire time
			double originY, // y at fire time
			double bulletPower, // bullet power
			double targetX, // enemy x at fire time
			double targetY, // enemy y at fire time
			double heading, // enemy heading at fire time
			double velocity, // enemy velocity at fire time
			double lateralVelocity, // enemy lateral velocity
			double acceleration)
			{
		// Both constructors repeat the same wall geometry; a change to one must be made in the
		// other or waves built by the two paths will disagree.
		this.fireTime = fireTime;
		this.originX = originX;
		this.originY = originY;
		this.bulletPower = bulletPower;
		this.targetX = targetX;
		this.targetY = targetY;
		// Robocode bullet speed rule: power 3 gives 20-9 = 11 units per tick, power 0.1 gives
		// 19.7.
		this.bulletSpeed = 20-3*this.bulletPower;
		this.initialDistance = MathUtil.distance(this.targetX, this.targetY, this.originX, this.originY);
		this.heading = heading;
		double distanceToWallTopTotraverse = 0.0;
		double distanceToWallLeftTotraverse = 0.0;
		double distanceToWallBottomTotraverse = 0.0;
		double distanceToWallRightTotraverse = 0.0;
		
		// Flip the heading so it points along the direction of lateral travel, keeping the wall
		// search on the side the enemy is moving toward.
		if (lateralVelocity < 0.0) {
			this.heading += 180.0;
		}
		// Java's % keeps the sign of the dividend, so a negative heading stays negative here and
		// falls into the first branch below.
		this.heading = this.heading % 360.0;
		if (this.heading <= 90.0 || this.heading >= 270.0) {
			// Distance along the travel line to the top or bottom edge is the straight gap divided
			// by the cosine; at exactly 90 or 270 degrees the cosine is zero and the result is
			// infinite.
			distanceToWallBottomTotraverse = (robot.getBattleFieldHeight()-this.targetY)/MathUtil.cos(this.heading);
		} else {
			distanceToWallBottomTotraverse = (this.targetY)/MathUtil.cos(this.heading-180.0);
		}
		if (this.heading <= 180.0) {
			distanceToWallRightTotraverse = (robot.getBattleFieldWidth()-this.targetX)/MathUtil.cos(this.heading-90.0);
		} else {
			distanceToWallRightTotraverse = (this.targetX)/MathUtil.cos(this.heading-180.0-90.0);
		}
		// the nearer of the two walls ahead
		this.wallDistance = Math.min(distanceToWallBottomTotraverse, distanceToWallRightTotraverse);
		
		// Same search for the direction opposite to travel.
		if (((this.heading + 180.0) % 360.0) <= 90.0 || ((this.heading + 180.0) % 360.0) >= 270.0) {
			distanceToWallTopTotraverse = (robot.getBattleFieldHeight()-this.targetY)/MathUtil.cos(this.heading + 180.0);
		} else {
			distanceToWallTopTotraverse = this.targetY/MathUtil.cos(this.heading);
		}
		if (((this.heading + 180.0) % 360.0) <= 180.0) {
			distanceToWallLeftTotraverse = (robot.getBattleFieldWidth()-this.targetX)/MathUtil.cos((this.heading + 180.0) % 360.0 - 90.0);
		} else {
			distanceToWallLeftTotraverse = this.targetX/MathUtil.cos((this.heading + 180.0) % 360.0 - 180.0 - 90.0);
		}
		double backwardsWallDistance = Math.min(distanceToWallTopTotraverse, distanceToWallLeftTotraverse);
		// A closer wall behind wins and is stored negated, so the sign tells which way has less
		// room.
		if (backwardsWallDistance < this.wallDistance) {
			// leaving room to drop back, enemy is close to corner
			this.wallDistance = -backwardsWallDistance;
		}
		
		this.offsetAngle = MathUtil.normalizeRelative(this.heading - 
				                MathUtil.absoluteBearing(this.originX, this.originY, this.targetX, this.targetY));
		// heading is reused from here on as +1 or -1, the side of the offset angle.
		this.heading = (this.offsetAngle < 0 ? -1 : 1);
		// This constructor truncates speed to a whole bucket, e.g. 7.6 becomes 7.
		this.velocity = (int)(Math.abs(velocity));
		// Uses the constructor argument heading, not the flipped field, so the lateral flip does
		// not affect this value.
		this.advancingVelocity = (int)(Math.abs(velocity * MathUtil.cos(heading
				- MathUtil.absoluteBearing(this.originX, this.originY, this.targetX, this.targetY))));
		this.acceleration = acceleration;
	}
	

	// also sets the three flatteners; keeps velocity unrounded and the offset angle absolute
	public BulletWave(AdvancedRobot robot, // robot wave belongs to
			long fireTime,
			double originX,
			double originY,
			double bulletPower,
			double targetX,
			double targetY,
			double heading,
			double velocity,
			double lateralVelocity,
			double acceleration,
			double flattener4,
			double flattener6,
			double flattener10)
			{
		this.flattener4 = flattener4;
		this.flattener6 = flattener6;
		this.flattener10 = flattener10;
		this.fireTime = fireTime;
		this.originX = originX;
		this.originY = originY;
		this.bulletPower = bulletPower;
		this.targetX = targetX;
		this.targetY = targetY;
		this.bulletSpeed = 20-3*this.bulletPower;
		this.initialDistance = MathUtil.distance(this.targetX, this.targetY, this.originX, this.originY);
		this.heading = heading;
		double distanceToWallTopTotraverse = 0.0;
		double distanceToWallLeftTotraverse = 0.0;
		double distanceToWallBottomTotraverse = 0.0;
		double distanceToWallRightTotraverse = 0.0;
		
		if (lateralVelocity < 0.0) {
			this.heading += 180.0;
		}
		this.heading = this.heading % 360.0;
		if (this.heading <= 90.0 || this.heading >= 270.0) {
			distanceToWallBottomTotraverse = (robot.getBattleFieldHeight()-this.targetY)/MathUtil.cos(this.heading);
		} else {
			distanceToWallBottomTotraverse = (this.targetY)/MathUtil.cos(this.heading-180.0);
		}
		if (this.heading <= 180.0) {
			distanceToWallRightTotraverse = (robot.getBattleFieldWidth()-this.targetX)/MathUtil.cos(this.heading-90.0);
		} else {
			distanceToWallRightTotraverse = (this.targetX)/MathUtil.cos(this.heading-180.0-90.0);
		}
		this.wallDistance = Math.min(distanceToWallBottomTotraverse, distanceToWallRightTotraverse);
		
		if (((this.heading + 180.0) % 360.0) <= 90.0 || ((this.heading + 180.0) % 360.0) >= 270.0) {
			distanceToWallTopTotraverse = (robot.getBattleFieldHeight()-this.targetY)/MathUtil.cos(this.heading + 180.0);
		} else {
			distanceToWallTopTotraverse = this.targetY/MathUtil.cos(this.heading);
		}
		if (((this.heading + 180.0) % 360.0) <= 180.0) {
			distanceToWallLeftTotraverse = (robot.getBattleFieldWidth()-this.targetX)/MathUtil.cos((this.heading + 180.0) % 360.0 - 90.0);
		} else {
			distanceToWallLeftTotraverse = this.targetX/MathUtil.cos((this.heading + 180.0) % 360.0 - 180.0 - 90.0);
		}
		double backwardsWallDistance = Math.min(distanceToWallTopTotraverse, distanceToWallLeftTotraverse);
		
		if (backwardsWallDistance < this.wallDistance) {
			// leaving room to drop back, enemy is close to corner
			this.wallDistance = -backwardsWallDistance;
		}
		
		this.offsetAngle = MathUtil.normalizeRelative(this.heading - 
        MathUtil.absoluteBearing(this.originX, this.originY, this.targetX, this.targetY));
		this.heading = (this.offsetAngle < 0 ? -1 : 1);
		// Unlike the first constructor, velocity keeps its fraction here.
		this.velocity = Math.abs(velocity);
		this.advancingVelocity = (int)(Math.abs(velocity * MathUtil.cos(heading
		- MathUtil.absoluteBearing(this.originX, this.originY, this.targetX, this.targetY))));
		
		this.acceleration = acceleration;
		// Made absolute last, after heading has taken its sign, so the side is not lost.
		this.offsetAngle = Math.abs(this.offsetAngle);
	}
	
	
	// robot version
	public double distanceFromWave(AdvancedRobot robot) {
		// Ticks since firing times speed; positive results mean the wave has not reached the robot
		// yet, negative means it has passed.
		double distanceTraveled = (robot.getTime() - fireTime) * bulletSpeed;
		return MathUtil.distance(robot.getX(), robot.getY(), originX, originY) - distanceTraveled;
	}
	
	// position and time version
	public double distanceFromWave(double x, double y, long time) {
		// Same measure for any point and tick, e.g. for predicted positions.
		double distanceTraveled = (time - fireTime) * bulletSpeed;
		return MathUtil.distance(x, y, originX, originY) - distanceTraveled;
	}
	


}
