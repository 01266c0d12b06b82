/*
 * Stand-in for the outside movement simulation library's result: a predicted position.
 */
package apv;

public class MovSimStat {
	public double x;
	public double y;

	public MovSimStat(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
