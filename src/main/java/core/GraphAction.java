package core;

/** A chart gesture with its position in view pixels. */
public class GraphAction implements Runnable {
	public float x;
	public float y;

	@Override
	public void run() {
	}
}
