/*
 * Holds whether a load succeeded, set when built.
 */
package core;

public class LoadState {
	public boolean success;

	public LoadState(boolean success) {
		this.success = success;
	}
}
