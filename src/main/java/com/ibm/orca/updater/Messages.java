package com.ibm.orca.updater;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Access the updater's messages, kept in the resource bundle
 * <code>Constants.BUNDLE_NAME</code>.
 * All functionality is provided by static methods.
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(Constants.BUNDLE_NAME);

	/**
	 * Prevent instantiation.
	 */
	private Messages() {
	}

	/**
	 * A missing key yields the key between exclamation marks, such as
	 * "!ProductViewPart.Rollback!", instead of an exception, so an absent message stays visible in
	 * the window.
	 */
	public static String get(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String get(String key, Object arg1) {
		return Utilities.format(get(key), arg1);
	}

	public static String get(String key, Object arg1, Object arg2) {
		return Utilities.format(get(key), arg1, arg2);
	}

	public static String get(String key, Object arg1, Object arg2, Object arg3) {
		return Utilities.format(get(key), arg1, arg2, arg3);
	}
}
