/*
 * Stand-in for an outside nearest-neighbour index that no registry serves: an exact search by
 * Euclidean distance over the stored points, by a plain scan. The original's tree arguments
 * (bucket size and balance) are accepted and not used.
 */
package search.knn;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;

public class KnnIndex {
	private final ArrayDeque<SearchResult.Neighbor> entries = new ArrayDeque<>();
	private final int maxEntries;

	public KnnIndex(int dimensions, int bucketSize, double balance, int maxEntries) {
		this.maxEntries = maxEntries;
	}

	// keeps at most maxEntries, oldest dropped
	public void add(SearchResult.Neighbor entry) {
		entries.addLast(entry);
		while (entries.size() > maxEntries) {
			entries.removeFirst();
		}
	}

	// the k nearest to the query
	public SearchResult search(double[] query, int k, SearchStats stats) {
		ArrayList<SearchResult.Neighbor> found = new ArrayList<>();
		for (SearchResult.Neighbor entry : entries) {
			double sum = 0;
			for (int i = 0; i < query.length; i++) {
				double d = query[i] - entry.point[i];
				sum += d * d;
			}
			SearchResult.Neighbor neighbor = new SearchResult.Neighbor(entry.value, entry.point);
			neighbor.distance = Math.sqrt(sum);
			found.add(neighbor);
		}
		found.sort(Comparator.comparingDouble(n -> n.distance));
		return new SearchResult(found.subList(0, Math.min(k, found.size())));
	}
}
