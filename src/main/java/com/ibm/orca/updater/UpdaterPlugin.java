/*
 * An Eclipse UI plugin whose constructor stores the instance in a static field, followed by static
 * helpers used across the updater. Log calls end in plugin.getLog(), so they need the plugin to
 * have been constructed. Messages are buffered per severity until getMessages drains them. Debug
 * checks read platform debug options once per flag and cache the result. Throwables are unwrapped
 * from InvocationTargetException and turned into IStatus, CoreException or UpdaterException, all
 * with this plugin's id.
 */
package com.ibm.orca.updater;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.update.core.model.InstallAbortedException;
import org.osgi.framework.BundleContext;

public class UpdaterPlugin extends AbstractUIPlugin {
    // ////////////////////////////////////////////////////////////////////////
    // Nested types

    public static class UpdaterException extends CoreException {
        /**
         * A distinct CoreException type, so callers can tell updater errors apart from other core
         * failures.
         */
        public UpdaterException(IStatus status) {
            super(status);
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Private Members

    private static UpdaterPlugin plugin;

    // ////////////////////////////////////////////////////////////////////////
    // * Constructors

    public UpdaterPlugin() {
        initialize();
    }

    private void initialize() {
        // log(IStatus) dereferences this field, so logging before construction fails.
        plugin = this;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Overriden Behavior

    public void start(BundleContext context) throws Exception {
        super.start(context);
    }

    public void stop(BundleContext context) throws Exception {
        super.stop(context);
    }

    // ////////////////////////////////////////////////////////////////////////
    // * Static Behavior

    public static UpdaterPlugin getDefault() {
        return plugin;
    }

    /**
     * Indexed directly by severity, so only 0 to 2 (IStatus.OK, INFO, WARNING) fit; a higher
     * severity such as IStatus.ERROR is out of bounds.
     */
    private static ArrayList[] messages = new ArrayList[3];

    public static void addWarning(String warning) {
        addMessage(IStatus.WARNING, warning);
    }

    public static String getWarnings() {
        return getMessages(IStatus.WARNING);
    }

    public static void addMessage(int severity, String msg) {
        if (messages[severity] == null)
            messages[severity] = new ArrayList();
        messages[severity].add(msg);
    }

    public static boolean hasMessages(int severity) {
        ArrayList msgs = messages[severity];
        if (msgs != null && msgs.size() > 0)
            return true;
        return false;
    }

    /**
     * Joins the buffered messages with NEWLINE without clearing them; getMessages does the same
     * and then clears. Example: ["a", "b"] gives "a" + NEWLINE + "b"; no messages gives null.
     */
    public static String peekMessages(int severity) {
        ArrayList msgs = messages[severity];
        if (msgs == null || msgs.size() == 0)
            return null;
        StringBuffer result = new StringBuffer();
        for (Iterator i = msgs.iterator(); i.hasNext();) {
            String message = (String) i.next();
            result.append(message).append(Constants.NEWLINE);
        }
        // Drops the separator appended after the last message.
        result.setLength(result.length() - Constants.NEWLINE.length());
        return result.toString();
    }

    public static String getMessages(int severity) {
        ArrayList msgs = messages[severity];
        if (msgs == null || msgs.size() == 0)
            return null;
        StringBuffer result = new StringBuffer();
        for (Iterator i = msgs.iterator(); i.hasNext();) {
            String message = (String) i.next();
            result.append(message).append(Constants.NEWLINE);
        }
        // Clearing after the copy means the next call returns null until new messages are added.
        msgs.clear();
        result.setLength(result.length() - Constants.NEWLINE.length());
        return result.toString();
    }

    private static boolean isDebugCache;
    private static HashMap debugCache = null;

    public static boolean isDebug(String flag) {
        // The master "/debug" option is read once on the first call. Later changes to it are not
        // seen, and when it is false every flag reports false without further lookups.
        if (debugCache == null) {
            debugCache = new HashMap();
            isDebugCache =
                    Utilities.toBoolean(Platform.getDebugOption(Constants.PLUGIN_ID + "/debug"));
        }
        if (!isDebugCache)
            return false;
        // Per-flag results are cached as Boolean, so each flag's option is read at most once.
        Object cached = debugCache.get(flag);
        if (cached != null)
            return ((Boolean) cached).booleanValue();
        String key = Constants.PLUGIN_ID + "/debug" + "/" + flag;
        boolean value = Utilities.toBoolean(Platform.getDebugOption(key));
        debugCache.put(flag, new Boolean(value));
        return value;
    }

    public static void debug(String flag, String msg) {
        if (isDebug(flag)) {
            logInfo(msg);
            // Only this single-message overload also echoes to standard output.
            System.out.println(msg);
        }
    }

    public static void debug(String flag, String format, Object arg1) {
        if (isDebug(flag))
            logInfo(format, arg1);
    }

    public static void debug(String flag, String format, Object arg1, Object arg2) {
        if (isDebug(flag))
            logInfo(format, arg1, arg2);
    }

    public static void log(Throwable e) {
        log(getStatus(e));
    }

    public static void logError(Throwable e) {
        logMessage(IStatus.ERROR, toString(e));
    }

    public static void logError(String msg) {
        logMessage(IStatus.ERROR, msg);
    }

    public static void logError(String format, Object arg1) {
        logMessage(IStatus.ERROR, format, arg1);
    }

    public static void logError(String format, Object arg1, Object arg2) {
        logMessage(IStatus.ERROR, format, arg1, arg2);
    }

    public static void logWarning(Throwable e) {
        logWarning(toString(e));
    }

    public static void logWarning(String msg) {
        logMessage(IStatus.WARNING, msg);
    }

    public static void logWarning(String format, Object arg1) {
        logMessage(IStatus.WARNING, format, arg1);
    }

    public static void logWarning(String format, Object arg1, Object arg2) {
        logMessage(IStatus.WARNING, format, arg1, arg2);
    }

    public static void logWarning(String format, Object arg1, Object arg2, Object arg3) {
        logMessage(IStatus.WARNING, Utilities.format(format, arg1, arg2, arg3));
    }

    public static void logInfo(String msg) {
        logMessage(IStatus.INFO, msg);
    }

    public static void logInfo(String format, Object arg1) {
        logMessage(IStatus.INFO, format, arg1);
    }

    public static void logInfo(String format, Object arg1, Object arg2) {
        logMessage(IStatus.INFO, format, arg1, arg2);
    }

    public static void logMessage(int severity, String format, Object arg1) {
        logMessage(severity, Utilities.format(format, arg1));
    }

    public static void logMessage(int severity, String format, Object arg1, Object arg2) {
        logMessage(severity, Utilities.format(format, arg1, arg2));
    }

    public static void logMessage(int severity, String msg) {
        // Turns "\n", "\r\n" or "\r\r\n" into Constants.NEWLINE, so logged text has one
        // line-ending style.
        msg = msg.replaceAll("\\r*\\n", Constants.NEWLINE);
        log(new Status(severity, Constants.PLUGIN_ID, IStatus.OK, msg, null));
    }

    public static void log(IStatus status) {
        plugin.getLog().log(status);
    }

    public static String toString(Throwable e) {
        return toString(getStatus(e));
    }

    /**
     * Builds the top message, then each child's message and its exception's message, skipping any
     * text equal to the one just appended. Example: a child with message "x" whose exception
     * message is also "x" adds "x" once.
     */
    public static String toString(IStatus status) {
        StringBuffer result = new StringBuffer(stripNL(status.getMessage()));
        IStatus[] children = status.getChildren();
        String prev = "";
        for (int i = 0; i < children.length; i++) {
            String msg = children[i].getMessage();
            if (!msg.equals(prev)) {
                result.append(Constants.NEWLINE).append(stripNL(msg));
                prev = msg;
            }
            Throwable e = children[i].getException();
            msg = (e == null ? null : e.getMessage());
            if (msg != null && !msg.equals(prev)) {
                result.append(Constants.NEWLINE).append(stripNL(msg));
                prev = msg;
            }
        }
        return result.toString();
    }

    /**
     * Removes only trailing CR and LF characters, e.g. "a\r\n" becomes "a"; inner line breaks
     * stay.
     */
    private static String stripNL(String x) {
        int len = x.length();
        while (len > 0) {
            char c = x.charAt(len - 1);
            if (c != '\r' && c != '\n')
                break;
            --len;
        }
        return x.substring(0, len);
    }

    public static boolean isInstallAborted(Throwable e) {
        return getTargetException(e) instanceof InstallAbortedException;
    }

    public static IStatus getStatus(Throwable e) {
        // Unwraps one level of InvocationTargetException. A CoreException's own status is reused;
        // otherwise the localized message is used, or, when it is null, toString plus the first
        // stack frame.
        e = getTargetException(e);
        if (e instanceof CoreException)
            return ((CoreException) e).getStatus();
        String msg = e.getLocalizedMessage();
        if (msg == null) {
            StackTraceElement[] trace = e.getStackTrace();
            msg = e.toString() + Constants.NEWLINE + "at " + trace[0];
        }
        return createStatus(e, msg);
    }

    public static CoreException toCoreException(Throwable e) {
        e = getTargetException(e);
        // Errors are rethrown rather than wrapped, so they keep propagating as errors.
        if (e instanceof Error)
            throw (Error) e;
        if (e instanceof CoreException)
            return (CoreException) e;
        return new CoreException(getStatus(e));
    }

    public static UpdaterException newUpdaterException(String msg) {
        return newUpdaterException(null, msg);
    }

    public static UpdaterException newUpdaterException(Throwable e, String msg) {
        return new UpdaterException(createStatus(e, msg));
    }

    public static UpdaterException newUpdaterException(Throwable e, String msg1, String msg2) {
        return new UpdaterException(createStatus(e, msg1, msg2));
    }

    private static IStatus createStatus(Throwable e, String msg) {
        return new Status(IStatus.ERROR, Constants.PLUGIN_ID, IStatus.OK, msg, e);
    }

    private static IStatus createStatus(Throwable e, String summary, String detail) {
        // The MultiStatus carries the summary, and the added ERROR child with the detail and cause
        // raises its severity to ERROR.
        MultiStatus status = new MultiStatus(Constants.PLUGIN_ID, IStatus.OK, summary, null);
        status.add(new Status(IStatus.ERROR, Constants.PLUGIN_ID, IStatus.OK, detail, e));
        return status;
    }

    private static Throwable getTargetException(Throwable e) {
        // Unwraps only one level; a nested InvocationTargetException is returned as is.
        return ((e instanceof InvocationTargetException) ? ((InvocationTargetException) e)
                .getTargetException() : e);
    }
}
