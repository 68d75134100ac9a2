/*
 * Runs each task on a new thread of its own and returns at once.
 */
package core;

public class ThreadUtils {
	public static void runAsync(Runnable task) {
		new Thread(task).start();
	}
}
