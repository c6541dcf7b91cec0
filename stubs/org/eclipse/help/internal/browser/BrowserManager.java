/*
 * Stand-in for org.eclipse.help.internal.browser.BrowserManager (org.eclipse.help.base),
 * not served in a 3.x version. Its browser opens the URL with the desktop's program.
 */
package org.eclipse.help.internal.browser;

import org.eclipse.help.browser.IBrowser;
import org.eclipse.swt.program.Program;

public class BrowserManager {

	private static final BrowserManager instance = new BrowserManager();

	public static BrowserManager getInstance() {
		return instance;
	}

	public IBrowser createBrowser() {
		return new IBrowser() {
			public void displayURL(String url) throws Exception {
				if (!Program.launch(url))
					throw new Exception("no program opens " + url);
			}
		};
	}
}
