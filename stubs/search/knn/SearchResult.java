/*
 * Stand-in for the outside nearest-neighbour index's result: next() yields the farthest remaining
 * neighbour first.
 */
package search.knn;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {
	private final ArrayList<Neighbor> nearestFirst;

	SearchResult(List<Neighbor> nearestFirst) {
		this.nearestFirst = new ArrayList<>(nearestFirst);
	}

	public int size() {
		return nearestFirst.size();
	}

	public Neighbor next() {
		return nearestFirst.remove(nearestFirst.size() - 1);
	}

	public static class Neighbor {
		public Object value;
		public double[] point;
		public double distance;

		public Neighbor(Object value, double[] point) {
			this.value = value;
			this.point = point;
		}
	}
}
