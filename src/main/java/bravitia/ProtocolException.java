package bravitia;

/** Signals that a request lacks parameters that are required for its request type. */
public class ProtocolException extends Exception
{
	public ProtocolException() {}

	/**
	 * The message is optional; ProtocolQuery throws it without one.
	 */
	public ProtocolException(String message) {
		super(message);
	}
}
