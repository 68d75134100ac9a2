package core;

/** Runs after a pick from a list: index and item of the pick, -1 and null on cancel. */
public class ListCallback implements Runnable {
	public int index = -1;
	public String item;

	@Override
	public void run() {
	}
}
