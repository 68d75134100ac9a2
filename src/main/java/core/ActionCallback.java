package core;

/** A task whose result fields runWithProgress and the file choosers hand on to the next step. */
public class ActionCallback implements Runnable {
	public boolean success;
	public LoadError error = new LoadError("");
	public boolean usedDefault;
	public Object target;

	@Override
	public void run() {
	}
}
