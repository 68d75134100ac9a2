package core;

/** Runs with the text of a text prompt; a check callback sets text to null to refuse it. */
public class TextInputCallback implements Runnable {
	public String text;

	@Override
	public void run() {
	}
}
