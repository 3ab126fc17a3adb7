// Stand-in for the host application's data model: the ordering and paging of a query.
package util.sql;

public class OrderByClause {

	private final PagerQuery pagerQuery;
	private final int rowsPerPage;

	/** Page numbers start at 1. */
	public OrderByClause(int page, int rowsPerPage) {
		this.pagerQuery = new PagerQuery(page);
		this.rowsPerPage = rowsPerPage;
	}

	public PagerQuery getPagerQuery() {
		return pagerQuery;
	}

	public int getRowsPerPage() {
		return rowsPerPage;
	}
}
