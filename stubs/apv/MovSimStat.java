/*
 * Stand-in for the outside movement simulation library's result: a predicted position.
 */
package apv;

public class MovSimStat {
	public double a; // x
	public double int_; // y

	public MovSimStat(double x, double y) {
		a = x;
		int_ = y;
	}
}
