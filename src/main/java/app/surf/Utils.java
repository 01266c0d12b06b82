package app.surf;

/**
 * Utils - the MathUtil helpers, with WaveSurfer's match error
 */
public class Utils extends MathUtil {

	// match error of one feature difference
	public static double absCube(double x) {
		return Math.abs(x * x * x);
	}
}
