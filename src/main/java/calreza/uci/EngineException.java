/*
 * Unchecked wrapper that keeps a lower-level failure as its cause.
 */
package calreza.uci;

public class EngineException extends RuntimeException {

	public EngineException(Throwable t) {
		super(t);
	}
}
