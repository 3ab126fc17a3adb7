// Stand-in for the host application's data model: the page asked of a query.
package util.sql;

public class PagerQuery {

	private final int numList;

	public PagerQuery(int numList) {
		this.numList = numList;
	}

	/** The page number, from 1. */
	public int getNumList() {
		return numList;
	}
}
