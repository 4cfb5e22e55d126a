package unnamed;

/**
 * Checked exception for a failed gateway login or an answer the client cannot use.
 */
public class AppException extends Exception {

	/**
	 * Without a message, getMessage() returns null.
	 */
	public AppException() {
	}

	public AppException(String message) {
		super(message);
	}
}
