/*
 * Parses the updater's command-line options into a static map on first use, and every public query
 * reads that map. The first call to checkOption or getOption runs processCommandLine once, which
 * sets up proxy info and then reads either a pending restart option from the preferences or the
 * platform application arguments. setRestartUpdates and setRestartFeatures store an option for the
 * next start, which getRestartPref reads and then clears. Options without a value are stored as
 * keys mapped to null, and options with a value map to the argument that follows them.
 */
package com.ibm.orca.updater;

import java.util.HashMap;

import org.eclipse.core.runtime.Platform;

/**
 * Access options.
 */
public class Options {

  /**
   * Preference key for an option to apply on the next start; it is cleared as soon as it is read,
   * so it takes effect once.
   */
  private static final String RESTART_PREF = "restart"; //$NON-NLS-1$

  private static final String CLEAN_OPTION = "-initCleanup"; //$NON-NLS-1$

  private static final String ZIPOLDFILES_OPTION = "-zipOldFeature"; //$NON-NLS-1$

  private static final String ZIPNEWFILES_OPTION = "-zipNewFeature"; //$NON-NLS-1$

  private static final String INITIALISE_OPTION = "-featureInit"; //$NON-NLS-1$

  private static final String PLATFORM_OPTION = "-platform"; //$NON-NLS-1$

  private static final String INIT_OPTION = "-init"; //$NON-NLS-1$

  private static final String TEST_OPTION = "-test"; //$NON-NLS-1$

  private static final String UNINSTALL_OPTION = "-uninstall"; //$NON-NLS-1$

  private static final String ROLLBACK_OPTION = "-rollback"; //$NON-NLS-1$

  private static final String INSTALL_OPTION = "-install"; //$NON-NLS-1$

  private static final String UPDATES_OPTION = "-updates"; //$NON-NLS-1$

  private static final String FEATURES_OPTION = "-features"; //$NON-NLS-1$

  private static final String INSTALL_FEATURES_OPTION = "-installFeatures"; //$NON-NLS-1$

  private static final String SHOW_FEATURES_OPTION = "-showFeatures"; //$NON-NLS-1$

  private static final String INSTALL_UPDATES_OPTION = "-installUpdates"; //$NON-NLS-1$

  private static final String SHOW_UPDATES_OPTION = "-showUpdates"; //$NON-NLS-1$

  private static final String AUTO_OPTION = "-auto"; //$NON-NLS-1$

  private static final String SHOW_OPTION = "-show"; //$NON-NLS-1$

  private static final String LIST_OPTION = "-list"; //$NON-NLS-1$

  private static final String HISTORY_OPTION = "-history"; //$NON-NLS-1$

  private static final String PURGE_OPTION = "-purge"; //$NON-NLS-1$

  private static final String SHOW_PURGE_OPTION = "-showPurge"; //$NON-NLS-1$

  private static final String TEST_PURGE_OPTION = "-testPurge"; //$NON-NLS-1$

  private static final String GEN_POLICY_OPTION = "-genPolicy"; //$NON-NLS-1$

  private static final String POLICY_FILE_OPTION = "-policyFile"; //$NON-NLS-1$

  private static final String POLICY_URL_OPTION = "-policyURL"; //$NON-NLS-1$

  private static final String ENABLE_ROLLBACK_OPTION = "-enableRollback"; //$NON-NLS-1$

  private static final String NO_INIT_WORKBENCH_OPTION = "-noInitWorkbench"; //$NON-NLS-1$

  /**
   * Set at the start of processCommandLine, before any parsing, so every later query reuses the
   * map instead of parsing again.
   */
  private static boolean initialized = false;

  /**
   * Maps option name to its value; options without a value map to null, so presence must be tested
   * with containsKey rather than by a non-null get.
   */
  private static HashMap options = new HashMap();

  /**
   * The next start then sees only -updates and ignores its real arguments, because a restart
   * preference replaces command-line parsing.
   */
  public static void setRestartUpdates() {
    Utilities.setPreference(RESTART_PREF, UPDATES_OPTION);
  }

  public static void setRestartFeatures() {
    Utilities.setPreference(RESTART_PREF, FEATURES_OPTION);
  }

  /**
   * Reading clears the preference by setting it to null, so a restart option applies to one start
   * only.
   */
  private static String getRestartPref() {
    String result = Utilities.getPreference(RESTART_PREF);
    Utilities.setPreference(RESTART_PREF, null);
    return result;
  }

  /**
   * Presence test, true for both kinds of option; parsing happens first if it has not run yet.
   */
  private static boolean checkOption(String option) {
    processCommandLine();
    return options.containsKey(option);
  }

  /**
   * Returns null both when the option is absent and when it is an option without a value, so use
   * checkOption to tell those apart.
   */
  private static String getOption(String option) {
    processCommandLine();
    return (String) options.get(option);
  }

  private static void processCommandLine() {
    if (initialized) return;
    initialized = true;

    Utilities.HttpProxyInfo.init();

    // A non-empty restart preference is the whole command line: only that one option is recorded
    // and the application arguments are not read at all, e.g. after setRestartFeatures the next
    // start sees just -features.
    String restart = getRestartPref();
    if (restart != null && restart.length() != 0) {
      options.put(restart, null);
    }
    else {
      String[] args = Platform.getApplicationArgs();

      for (int i = 0; i < args.length; i++) {
        String arg = args[i];

        // Options without a value, including -pdelaunch, are recorded with a null value so they
        // are not reported as unexpected.
        if (   arg.equals("-pdelaunch")
            || arg.equals(INIT_OPTION)
            || arg.equals(CLEAN_OPTION)
            || arg.equals(ZIPOLDFILES_OPTION)
            || arg.equals(ZIPNEWFILES_OPTION)
            || arg.equals(INITIALISE_OPTION)
            || arg.equals(PLATFORM_OPTION)
            || arg.equals(TEST_OPTION)
            || arg.equals(UPDATES_OPTION)
            || arg.equals(INSTALL_OPTION)
            || arg.equals(INSTALL_FEATURES_OPTION)
            || arg.equals(SHOW_FEATURES_OPTION)
            || arg.equals(INSTALL_UPDATES_OPTION)
            || arg.equals(SHOW_UPDATES_OPTION)
            || arg.equals(AUTO_OPTION)
            || arg.equals(SHOW_OPTION)
            || arg.equals(LIST_OPTION)
            || arg.equals(HISTORY_OPTION)
            || arg.equals(FEATURES_OPTION)
            || arg.equals(PURGE_OPTION)
            || arg.equals(SHOW_PURGE_OPTION)
            || arg.equals(TEST_PURGE_OPTION)
            || arg.equals(ENABLE_ROLLBACK_OPTION)
            || arg.equals(NO_INIT_WORKBENCH_OPTION)) {
          options.put(arg, null);
        }
        else if (   (i + 1 < args.length)
                 && (   arg.equals(UNINSTALL_OPTION)
                     || arg.equals(ROLLBACK_OPTION)
                     || arg.equals(GEN_POLICY_OPTION)
                     || arg.equals(POLICY_FILE_OPTION)
                     || arg.equals(POLICY_URL_OPTION))) {
          // Consumes the next argument as the value whatever it looks like, even if it starts with
          // a dash. A repeated option overwrites its earlier value, e.g. "-rollback a -rollback b"
          // leaves "b".
          options.put(arg, args[++i]);
        }
        else {
          // Unknown arguments are reported on standard error and in the plugin log, and parsing
          // continues with the next argument.
          String msg = Messages.get("Utilities.UnexpectedArgument", arg);
          System.err.println(msg);
          UpdaterPlugin.logError(msg);
        }
      }
    }
  }

  public static boolean isTestMode() {
    return checkOption(TEST_OPTION);
  }

  /**
   * -install also counts as selecting updates.
   */
  public static boolean selectUpdates() {
    if (   checkOption(UPDATES_OPTION)
        || checkOption(INSTALL_OPTION)) {
      return true;
    }
    else {
      return false;
    }
  }

  public static boolean selectFeatures() {
    return   checkOption(FEATURES_OPTION);
  }

  public static boolean selectRollback() {
    return false;
  }

  public static boolean enableRollback() {
    return checkOption(ENABLE_ROLLBACK_OPTION);
  }

  public static String getPolicyFile() {
    return getOption(POLICY_FILE_OPTION);
  }

  public static String getPolicyUrl() {
    return getOption(POLICY_URL_OPTION);
  }

  public static boolean checkUninstall() {
    return checkOption(UNINSTALL_OPTION);
  }

  public static String getUninstall() {
    return getOption(UNINSTALL_OPTION);
  }

  public static boolean checkRollback() {
    return checkOption(ROLLBACK_OPTION);
  }

  public static String getRollback() {
    return getOption(ROLLBACK_OPTION);
  }

  public static boolean checkInstall() {
    return checkOption(INSTALL_OPTION);
  }

  public static boolean checkInstallFeatures() {
    return checkOption(INSTALL_FEATURES_OPTION);
  }

  public static boolean checkShowFeatures() {
    return checkOption(SHOW_FEATURES_OPTION);
  }

  public static boolean checkInit() {
    return checkOption(INIT_OPTION);
  }

  /**
   * -auto is treated the same as -installUpdates.
   */
  public static boolean checkInstallUpdates() {
    if (   checkOption(INSTALL_UPDATES_OPTION)
        || checkOption(AUTO_OPTION)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * -show is treated the same as -showUpdates.
   */
  public static boolean checkShowUpdates() {
    if (   checkOption(SHOW_UPDATES_OPTION)
        || checkOption(SHOW_OPTION)) {
      return true;
    }
    else {
      return false;
    }
  }

  public static boolean checkHistory() {
    return checkOption(HISTORY_OPTION);
  }

  public static boolean checkList() {
    return checkOption(LIST_OPTION);
  }

  public static boolean checkGenPolicy() {
    return checkOption(GEN_POLICY_OPTION);
  }

  public static String getGenPolicy() {
    return getOption(GEN_POLICY_OPTION);
  }

  public static boolean getNoInitWorkbench() {
    return checkOption(NO_INIT_WORKBENCH_OPTION);
  }

  public static boolean checkPurge() {
    return checkOption(PURGE_OPTION);
  }

  public static boolean checkShowPurge() {
    return checkOption(SHOW_PURGE_OPTION);
  }

  public static boolean checkTestPurge() {
    return checkOption(TEST_PURGE_OPTION);
  }

}
