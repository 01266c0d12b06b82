/*
 * Serializable record of one enemy's name, time, position, heading, velocity and energy;
 * PrecisionGun hands a received one to the WaveSurfer stored under that name.
 */
package app.surf;

import java.io.Serializable;

/**
 * TeamMessage: Message that is sent to sync enemy robot data
 */
public class TeamMessage implements Serializable {
	/**
	 * A fixed version id keeps sender and receiver agreeing on the serialized form.
	 */
	static final long serialVersionUID = 1L;

	String name = "";
	long time = 0;
	double x = 0;
	double y = 0;
	double heading = 0;
	double velocity = 0;
	double energy = 0;

	public TeamMessage(String name, long time, double x, double y, double heading, double velocity,
	        double energy) {
		this.name = name;
		this.time = time;
		this.x = x;
		this.y = y;
		this.heading = heading;
		this.velocity = velocity;
		this.energy = energy;
	}
}
