package com.ibm.orca.updater.handlers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.IInstallHandler;
import org.eclipse.update.core.IInstallHandlerEntry;
import org.eclipse.update.core.INonPluginEntry;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.IVerificationListener;
import org.eclipse.update.core.InstallMonitor;

/**
 * Install handler for NL1 feature.
 * The post-install work is to process individual jar files in the features directory.
 * - unzip the jar file into the plugins directory
 * - delete the jar file
 *
 * Also copies this handler's jar into old updater feature directories that lack it.
 *
 * Jars are only unzipped when a plugin with the same identifier exists and the exact
 * versioned directory does not exist yet.
 */
public class NL1InstallHandler implements IInstallHandler
    {

    // defines for jar file identification
    private static final String IBM_PREFIX =            "com.ibm.";
    private static final String JAR_SUFFIX =            ".jar";

    // defines for RPT fix
    private static final String OLD_FEATURE =   "com.ibm.orca.product.updater_";
    private static final String HANDLER_JAR =   "nl1handler.jar";

    /**
     * Completes the feature install after all plugins have been downloaded.
     * Logic:
     * - copy the handler jar into old updater features
     * - expand the com.ibm.*.jar files of this feature into the plugins directory
     */
    public void completeInstall( IFeatureContentConsumer consumer )
    throws CoreException
        {
        try
            {
            File featureDir = getFeatureDir(consumer.getFeature());
            // The feature directory is <site>/features/<id>_<version>, so two levels up is the
            // site root, where plugins/ sits next to features/.
            File eclipseDir = featureDir.getParentFile().getParentFile();

            // This must run before the first log() call, so that the log goes to the workspace
            // metadata when it exists. Otherwise the first message opens the fallback log in the
            // user's home directory.
            initLog(eclipseDir);
            log("featureDir = " + featureDir.getPath());

            // fix up old RPT jar problem
            rptFix(featureDir);

            // process the jars that come with this feature
            String[] list = featureDir.list();
            if (list != null)
                {
                for (int i = 0; i < list.length; i++)
                    {
                    // Only com.ibm.*.jar files are expanded. nl1handler.jar does not match the
                    // prefix, so it stays in the feature directory.
                    if (list[i].startsWith(IBM_PREFIX) && list[i].endsWith(JAR_SUFFIX))
                        {
                        processJar(eclipseDir, new File(featureDir, list[i]));
                        }
                    }
                }
            }
        catch (Throwable e)
            {
            log(e.toString());
            // A CoreException is rethrown unchanged. Any other Throwable, including runtime
            // errors, is wrapped with an empty message.
            throw (e instanceof CoreException ? (CoreException) e : newCoreException(e, ""));
            }
        }

    public void uninstallInitiated() throws CoreException
        {
        }

    public void initialize(int type, IFeature feature, IInstallHandlerEntry installHandlerEntry, InstallMonitor monitor) throws CoreException
        {
        }

    public void installInitiated() throws CoreException
        {
        }

    public void pluginsDownloaded(IPluginEntry[] pluginDownloaded) throws CoreException
        {
        }

    public void nonPluginDataDownloaded(INonPluginEntry[] nonPluginDataDownloaded, IVerificationListener verifier) throws CoreException
        {
        }

    public void installCompleted(boolean success) throws CoreException
        {
        // logFile stays set after this, so later log() calls do not reopen the file. They print to
        // stdout instead.
        closeLog();
        }

    public void configureInitiated() throws CoreException
        {
        }

    public void completeConfigure() throws CoreException
        {
        }

    public void configureCompleted(boolean success) throws CoreException
        {
        }

    public void unconfigureInitiated() throws CoreException
        {
        }

    public void completeUnconfigure() throws CoreException
        {
        }

    public void unconfigureCompleted(boolean success) throws CoreException
        {
        }

    public void completeUninstall() throws CoreException
        {
        }

    public void uninstallCompleted(boolean success) throws CoreException
        {
        }

    /**
     * Fix check:  does the old update dir have the handler jar?
     * Fix is to copy self (nl1handler.jar) into each old update dir that lacks it.
     */
    private void rptFix( File thisFeature )
        {
        try
            {
            // original source of the fixer jar must exist
            File thisJar = new File(thisFeature, HANDLER_JAR);
            // Without this feature's own copy of the handler jar there is nothing to copy.
            if (!thisJar.exists())
                {
                return;
                }

            // list all features
            File[]  features = thisFeature.getParentFile().listFiles();
            if (features == null)
                {
                return;
                }

            for (int i = 0; i < features.length; i++)
                {
                File thatFeature = features[i];
                File thatJar = new File(thatFeature, HANDLER_JAR);
                // Existing copies are never overwritten. Only directories whose names start with
                // the old updater prefix receive the jar.
                if (thatFeature.getName().startsWith(OLD_FEATURE)
                 && thatFeature.isDirectory()
                 && !thatJar.exists())
                    {
                    log("copy " + thisJar + " to " + thatJar);
                    copyFile(thisJar, thatJar);
                    }
                }
            }
        catch (Throwable e)
            {
            // Failures are only logged, so the jar expansion in completeInstall still runs.
            log(e.toString());
            }
        }

    /**
     * Copy src (exists!) to dest.
     */
    private static void copyFile( File src, File dst )
    throws IOException
        {
        // The input is opened before the try. If the output cannot be created, the finally block
        // still closes the input.
        FileInputStream is = new FileInputStream(src);
        FileOutputStream os = null;
        try
            {
            os = new FileOutputStream(dst);
            byte[] buffer = new byte[1024];
            int nbytes;
            while ((nbytes = is.read(buffer)) > 0)
                {
                os.write(buffer, 0, nbytes);
                }
            }
        finally
            {
            // close streams
            is.close();
            if (os != null)
                {
                os.close();
                }
            }
        }


    /**
     * Process one jar file that should turn into an nl System NL1 fragment jar file.
     * @param eclipseDir is the top of the eclipse tree; "plugins" go immediately below.
     */
    private void processJar( File eclipseDir, File jar )
        {
        log("jar file: " + jar);

        // verify that it is OK to process this jar
        File pluginsDir = new File(eclipseDir, "plugins/");
        // dirHasVersion decides whether to expand. An IOException from unjar is logged and not
        // rethrown.
        if (dirHasVersion(pluginsDir, jar.getName()))
            {
            // expand it in the plugins directory
            try
                {
                log("expand in " + pluginsDir);
                unjar(jar, pluginsDir);
                }
            catch (IOException e)
                {
                log("error expanding jar: " + e);
                }
            }
        else
            {
            log("skipping jar");
            }

        // delete the jar file
        jar.delete();
        }

    /**
     * Determine if it is OK to expand the jar into this directory.
     * @return false if equal version is already installed or no version of the identifier exists.
     */
    private boolean dirHasVersion( File dir, String jarName )
        {
        // strip off jar suffix so we have the directory name
        String newName = stripSuffix(jarName, JAR_SUFFIX);

        // if there is an identical name, we are done here
        if (new File(dir, newName).exists())
            {
            // That exact version is already present, so expanding again would write over it.
            return false;
            }

        // get the identifier, without its version
        String id1 = getIdentifier(newName);
        // A name without '_' has no version part, so it is never expanded.
        if (id1 == null)
            {
            return false;
            }

        // find out if there is an existing directory with the same identifier
        String[]    list = dir.list();
        if (list == null)
            {
            return false;
            }

        // For example, com.ibm.x.nl1_6.0.0.jar gives the id com.ibm.x.nl1. That id matches either
        // a directory com.ibm.x.nl1_5.0.0 or a jar com.ibm.x.nl1_5.0.0.jar, because both split at
        // their last '_'.
        for (int i = 0; i < list.length; i++)
            {
            if (id1.equals(getIdentifier(list[i])))
                {
                return true;
                }
            }
        return false;
        }

    /**
     * Return the identifier part of a versioned ID, or null if not present.
     * Strip off the version by locating the last "_".
     */
    private String getIdentifier( String vid )
        {
        // The split is at the last '_', so "a_b_1.0" gives "a_b".
        int i = vid.lastIndexOf('_');
        return (i == -1 ? null : vid.substring(0, i));
        }

    /**
     * Return the string after removing a string suffix; or input if absent.
     */
    private String stripSuffix( String s, String suffix )
        {
        return (!s.endsWith(suffix) ? s : s.substring(0, s.length() - suffix.length()));
        }

    /**
     * The directory where the feature is installed.
     */
    private static File getFeatureDir( IFeature feature )
        {
        // The URL path is used as it is. A site path /opt/e/ and the feature com.x version 1.0.0
        // give /opt/e/features/com.x_1.0.0.
        return new File(feature.getSite().getURL().getPath(), "features/" + feature.getVersionedIdentifier());
        }

     /**
      * Unzips a jar file into a directory named after the jar, below outputDir.
      * @throws IOException
      */
    private void unjar( File file, File outputDir )
    throws IOException
        {
        String root = file.getName();
        if (!root.endsWith(JAR_SUFFIX))
            {
            log("error: bad jar file name: " + file);
            return;
            }
        root = root.substring(0, root.length() - JAR_SUFFIX.length());
        // Entries go into <outputDir>/<jar name without .jar>, not straight into outputDir.
        File dir = new File(outputDir, root);

        byte[] buffer = new byte[16384];

        ZipInputStream in = new ZipInputStream(new FileInputStream(file));
        try
            {
            ZipEntry ze;
            while ((ze = in.getNextEntry()) != null)
                {
                // The separator appended in the check below stops a sibling such as foo_1.0x from
                // passing as being inside foo_1.0. An entry that resolves to the target directory
                // itself also fails the check.
                File outFile = new File(dir, ze.getName());
                // skip entries that would land outside the target directory
                if (!outFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                    {
                    log("skipping entry outside target: " + ze.getName());
                    in.closeEntry();
                    continue;
                    }
                if (!ze.isDirectory())
                    {
                    // Zip files need not contain separate directory entries, so parent directories
                    // are created for each file.
                    outFile.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(outFile);
                    try
                        {
                        int len;
                        // ZipInputStream.read returns -1 at the end of the current entry, not at
                        // the end of the archive.
                        while ((len = in.read(buffer)) != -1)
                            {
                            os.write(buffer, 0, len);
                            }
                        }
                    finally
                        {
                        os.close();
                        }
                    }
                else
                    {
                    outFile.mkdirs();
                    }
                in.closeEntry();
                }
            }
        finally
            {
            in.close();
            }
        }

    /**
    * Creates a new CoreException object
    * @param t the Throwable to wrap
    * @param msg the message to display to the users
    * @return CoreException the wrapping exception
    */
   private static CoreException newCoreException(Throwable t, String msg)
       {
       // The plugin id string here is only a label in the status. The code IStatus.OK sits
       // alongside the ERROR severity.
       Status status = new Status(IStatus.ERROR, "com.ibm.orca.updater.nl1InstallHandler", IStatus.OK, msg, t);
       return new CoreException(status);
       }

    // ================================================== LOG ================================
      /**
   * Initializes the log (if not already).
   */
  private void initLog()
      {
      // This is the lazy fallback: the home-directory log is used only if nothing opened a log
      // before the first message.
      if (logFile == null)
          {
          // initialize log as late as possible
          initLogFile(new File(System.getProperty("user.home")));
          }
      }

  /**
   * Moves the log into the workspace metadata directory, if one is found.
   */
  private void initLog( File eclipseDir )
      {
      // The workspace beside the eclipse directory is tried first, then one inside it. If neither
      // exists, the current log is kept.
      File logDir = new File(eclipseDir, "../workspace/.metadata");
      if (!logDir.exists())
          {
          logDir = new File(eclipseDir, "workspace/.metadata");
          }
      if (logDir.exists())
          {
          File oldLogFile = logFile;
          initLogFile(logDir);
          // Earlier messages stay in the previous file, so the new log points to it.
          if (oldLogFile != null && oldLogFile != logFile)
              {
              log("see also: " + oldLogFile.getPath());
              }
          }
      }

  /**
   * Initializes the log.
   */
  private void initLogFile( File logDir )
      {
      closeLog();
      // logFile is set before the log() calls below, so their initLog() finds it non-null and does
      // not recurse.
      logFile = new File(logDir, "nl1handler.log");
      try
          {
          // The log is opened in append mode so runs accumulate. Autoflush writes out each println
          // immediately.
          logWriter = new PrintWriter(new FileWriter(logFile, true), true);
          }
      catch (IOException e)
          {
          // ok.  write on stdout instead
          }
      log("");
      log("--- start " + new Date());
      }

  /**
   * Closes the log file, if it is open.
   */
  private void closeLog()
      {
      if (logWriter != null)
          {
          logWriter.close();
          logWriter = null;
          }
      }

  /**
   * Writes a line to the log file, or to the console if the log file could not be opened.
   */
  private void log( String msg )
      {
      initLog();
      // The writer is null when opening failed or after closeLog.
      if (logWriter == null)
          {
          System.out.println(msg);
          }
      else
          {
          logWriter.println(msg);
          }
      }

  // -- log state --
  private File logFile = null;
  private PrintWriter logWriter = null;


    }
