package com.ibm.orca.updater;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The updater's window, started with no option by the launch script under the
 * X display of the tests, and driven with xdotool as a user would.
 */
public class Window {

	public static final String TITLE = "IBM Rational Product Updater";

	private final Process process;

	public Window(Install install) throws Exception {
		process = new ProcessBuilder(new File(install.dir, "updater").getPath())
			.redirectErrorStream(true).redirectOutput(new File(install.dir, "window.log")).start();
		waitFor(TITLE);
		Thread.sleep(1000); // the view goes on after the window has opened
	}

	/**
	 * Waits for a window with the given title, types keys such as "alt+u" into it,
	 * then waits until the progress of what they started has ended.
	 */
	public void keys(String title, String... keys) throws Exception {
		waitFor(title);
		// --sync waits until the window has focus, so the keys go to it.
		xdotool("search", "--onlyvisible", "--name", title, "windowfocus", "--sync");
		for (int i = 0; i < keys.length; i++) {
			xdotool("key", keys[i]);
			Thread.sleep(300);
		}
		// Gives a progress dialog time to appear; checking at once could pass before it opens.
		Thread.sleep(1000);
		until(() -> xdotool("search", "--onlyvisible", "--name", "Progress Information").trim().length() == 0);
	}

	/** Clicks at a point of the main window, which stands at the top left of the screen. */
	public void click(int x, int y) throws Exception {
		xdotool("mousemove", String.valueOf(x), String.valueOf(y), "click", "1");
		Thread.sleep(500);
	}

	public void waitFor(String title) throws Exception {
		until(() -> isOpen(title));
	}

	public boolean isOpen(String title) throws Exception {
		return xdotool("search", "--onlyvisible", "--name", title).trim().length() > 0;
	}

	public static void until(Callable<Boolean> condition) throws Exception {
		// 120 tries 500 ms apart: about a minute, plus the time the condition takes.
		for (int i = 0; i < 120; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("timed out waiting for " + condition);
	}

	public void close() {
		// The launched script's child processes are destroyed first, as destroying the script
		// alone may leave them running.
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
	}

	private static String xdotool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "xdotool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		return Install.exec(null, cmd);
	}
}
