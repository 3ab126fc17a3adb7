// Stand-in for the host application's data model: the failure of a data model operation.
package model.exceptions;

public class DIFModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public DIFModelException(String message) {
		super(message);
	}
}
