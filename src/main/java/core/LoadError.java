/*
 * Carries the message of a failed load.
 */
package core;

public class LoadError {
	public String message;

	public LoadError(String message) {
		this.message = message;
	}
}
