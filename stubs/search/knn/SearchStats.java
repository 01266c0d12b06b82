/*
 * Stand-in for the outside nearest-neighbour index's search statistics; the plain scan keeps none.
 */
package search.knn;

public class SearchStats {
}
