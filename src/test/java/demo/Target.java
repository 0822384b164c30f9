/*
 * Debuggee for DebuggerTest. It calls tick every 20 ms without end, and once the file named by its
 * first argument exists, it also runs an anonymous class whose code is loaded only then. The tests
 * find lines by their marker comments.
 */
package demo;

import java.io.File;

public class Target {
	int count;

	public static void main(String[] args) throws Exception {
		Target t = new Target();
		for (int i = 0;; i++) {
			t.tick(i);
			if (args.length > 0 && new File(args[0]).exists())
				t.nested();
			Thread.sleep(20);
		}
	}

	void tick(int n) {
		int local = n + 1; // tick
		count += local; // next
	}

	void nested() {
		new Runnable() {
			public void run() {
				count--; // inner
			}
		}.run();
	}
}
