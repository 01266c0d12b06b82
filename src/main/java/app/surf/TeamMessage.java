package app.surf;

import java.io.Serializable;

/**
 * TeamMessage: Message that is sent to sync enemy robot data
 */
public class TeamMessage implements Serializable {
	/**
	 * Fixed version lets teammates deserialize messages.
	 */
	static final long serialVersionUID = 1L;

	String name = "";
	long time = 0;
	double energy = 0;
	double distance = 0;
	double heading = 0;
	/**
	 * Carries lateral and advancing velocity separately, so the receiver need not know the
	 * sender's position.
	 */
	double lateralVelocity = 0;
	double advancingVelocity = 0;

	public TeamMessage(String name, long time, double energy, double distance, double heading, double lateralVelocity,
	        double advancingVelocity) {
		this.name = name;
		this.time = time;
		this.energy = energy;
		this.distance = distance;
		this.heading = heading;
		this.lateralVelocity = lateralVelocity;
		this.advancingVelocity = advancingVelocity;
	}
}
