package modules.exceptions;

/**
 * Failure of a module operation, with the module's own message or the cause it wraps.
 */
public class ModuleException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModuleException(String message) {
		super(message);
	}

	public ModuleException(Throwable cause) {
		super(cause);
	}
}
