/*
 * Stand-in for org.eclipse.help.browser.IBrowser (org.eclipse.help.base),
 * not served in a 3.x version. Only the member the updater calls.
 */
package org.eclipse.help.browser;

public interface IBrowser {

	void displayURL(String url) throws Exception;
}
