package app.surf;

/**
 * ScoreUtil - scales weights in place so they sum to 1
 */
public class ScoreUtil {

	public static void update(double[] weights) {
		double sum = 0;
		for (double w : weights) {
			sum += w;
		}
		if (sum == 0) {
			return;
		}
		for (int i = 0; i < weights.length; i++) {
			weights[i] /= sum;
		}
	}
}
