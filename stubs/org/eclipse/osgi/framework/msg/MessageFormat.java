/*
 * Stand-in for org.eclipse.osgi.framework.msg.MessageFormat of Eclipse 3.0,
 * which no served osgi jar holds. Only the member the updater calls:
 * each {n} is replaced by the n-th argument; single quotes stay as they are.
 */
package org.eclipse.osgi.framework.msg;

public class MessageFormat {

	public static String format(String format, Object[] args) {
		StringBuffer result = new StringBuffer();
		int i = 0;
		for (int open = format.indexOf('{'); open >= 0; open = format.indexOf('{', i)) {
			int close = format.indexOf('}', open);
			if (close < 0)
				break;
			result.append(format.substring(i, open));
			i = close + 1;
			try {
				result.append(args[Integer.parseInt(format.substring(open + 1, close))]);
			}
			catch (RuntimeException e) { // not a {n} with an argument: keep it
				result.append(format.substring(open, i));
			}
		}
		return result.append(format.substring(i)).toString();
	}
}
