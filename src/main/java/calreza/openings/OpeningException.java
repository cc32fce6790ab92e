package calreza.openings;

/**
 * This is a checked exception, so callers that build or parse openings must catch or declare it.
 */
public class OpeningException extends Exception {

	/**
	 * Exception thrown when creating or validating an opening.
	 */
	public OpeningException(String message) {
		super(message);
	}
	
	public OpeningException(String message, Throwable cause) {
		super(message, cause);
	}	
}
