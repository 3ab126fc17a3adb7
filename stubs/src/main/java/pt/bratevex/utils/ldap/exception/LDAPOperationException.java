// Stand-in for the host framework's directory helper failure.
package pt.bratevex.utils.ldap.exception;

public class LDAPOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LDAPOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
