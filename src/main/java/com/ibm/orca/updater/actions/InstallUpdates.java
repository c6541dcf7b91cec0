/*
 * Installs, uninstalls and re-enables features through the Eclipse update operations API, and logs
 * each step. The installFeatures overloads run inside a progress dialog when the workbench is
 * running and directly otherwise, ending in the three-argument form. That form pushes a monitor on
 * a static stack for the duration of the install, and getProgressMonitor() hands out one-tick
 * children of the top entry. Uninstalling runs an unconfigure and then an uninstall operation per
 * feature. uninstallUpdates then reconfigures each feature's previously installed version.
 */
package com.ibm.orca.updater.actions;

import com.ibm.orca.updater.Constants;
import com.ibm.orca.updater.DiskSpace;
import com.ibm.orca.updater.FeatureData;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.UpdaterPlugin;
import com.ibm.orca.updater.Utilities;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.Assert;
import org.eclipse.ui.PlatformUI;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.internal.operations.UpdateUtils;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.IOperationFactory;
import org.eclipse.update.operations.OperationsManager;

public class InstallUpdates
{
	/**
	 * Sub-monitor whose beginTask passes an empty name to the parent and then sets the given name
	 * with setTaskName.
	 */
	public static class ProgressMonitor extends SubProgressMonitor
	{
		public ProgressMonitor(IProgressMonitor pm, int ticks)
		{
			super(pm, ticks);
		}

		public void beginTask(String name, int totalWork)
		{
			super.beginTask("", totalWork); //$NON-NLS-1$
			super.setTaskName(name);
		}
	}

	/**
	 * Public and static; the three-argument installFeatures sets it to the default
	 * applying-updates message if it is still null, and never changes it after that.
	 */
	public static String progressMessage = null;

	private InstallUpdates() {}
	
	/**
	 * Shared by all callers: the three-argument installFeatures pushes one entry on entry and pops
	 * it in its finally block, so the top is the monitor of the innermost install in progress.
	 */
	private static Stack monitors = new Stack();

	/**
	 * Returns a one-tick child of the top monitor, or a NullProgressMonitor when no install is
	 * running. For example, with 3 features sub2 is given 3 units spread over 30 parent ticks, so
	 * each child taken here advances the parent by 10 ticks once it is done.
	 */
	public static IProgressMonitor getProgressMonitor()
	{
		if (monitors.size() == 0) return new NullProgressMonitor();
		
		IProgressMonitor monitor = (IProgressMonitor)monitors.peek();
		return new ProgressMonitor(monitor, 1);
	}

	public static void installNewFeatures(Collection features)
		throws InvocationTargetException, InterruptedException, CoreException
	{
		installFeatures(features, Utilities.getNewFeaturesSiteChecked());
	}

	public static void installProxies(final Collection features)
		throws InvocationTargetException, InterruptedException
	{
		installFeatures(features, Utilities.getProxySite());
	}

	public static void installProxies(final Collection features, final IProgressMonitor monitor)
		throws InvocationTargetException, InterruptedException
	{
		installFeatures(features, monitor, Utilities.getProxySite());
	}

	/**
	 * Wraps the single feature in a one-element list and installs it to the proxy site.
	 */
	public static void installProxy(IFeature feature, IProgressMonitor monitor)
		throws InvocationTargetException, InterruptedException
	{
		installProxies(toCollection(feature), monitor);
	}

	/**
	 * With a null site, createInstallOperation picks a target for each feature separately.
	 */
	public static void installFeatures(final Collection features)
		throws InvocationTargetException, InterruptedException
	{
		installFeatures(features, null);
	}
	
	public static void installFeatures(final Collection features, final IConfiguredSite targetSite)
		throws InvocationTargetException, InterruptedException
	{
		// Without a running workbench no shell is available, so the install runs directly with a
		// null monitor.
		if (PlatformUI.isWorkbenchRunning())
		{
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(Utilities.getShell());
			dialog.run(true, true, new IRunnableWithProgress()
			{
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					installFeatures(features, monitor, targetSite);
				}
			});
		}
		else
		{
			installFeatures(features, null, targetSite);
		}
	}

	/**
	 * With a monitor, the budget is 10 per feature plus 1; for 2 features that is 21 ticks. sub1
	 * gets 1 tick and runs the batch operation. sub2 gets 20 ticks split into 2 units and is
	 * pushed for getProgressMonitor() callers. Without a monitor, a NullProgressMonitor is used
	 * and pushed instead.
	 */
	public static void installFeatures(final Collection features, IProgressMonitor monitor, final IConfiguredSite targetSite)
		throws InvocationTargetException
	{
		if (monitor == null)
		{
			monitor = new NullProgressMonitor();
			monitors.push(monitor);
		}
		else
		{
			monitor.beginTask(Messages.get("InstallUpdates.ApplyingUpdates"),  //$NON-NLS-1$
				10 * features.size() + 1);
			
			IProgressMonitor sub1 = new ProgressMonitor(monitor, 1);
			IProgressMonitor sub2 = new ProgressMonitor(monitor, 10 * features.size());
			
			monitor = sub1;
			
			sub2.beginTask("", features.size()); //$NON-NLS-1$
			monitors.push(sub2);
		}
		
		if (progressMessage == null)
			progressMessage = Messages.get("InstallUpdates.ApplyingUpdates"); //$NON-NLS-1$

		// Taken before the install so the completion log can include startSpace.compare().
		DiskSpace.Info startSpace = new DiskSpace.Info();
		try
		{
			IOperation installOperation = createInstallOperation(features, targetSite);
			installOperation.execute(monitor, null);
		}
		catch(CoreException e)
		{
			throw new InvocationTargetException(e);
		}
		finally
		{
			// The completion message and the pop run even when the install throws, so the stack
			// stays balanced and the log lists every feature requested.
			monitor.done();
			StringBuffer msg = new StringBuffer();
			for (Iterator i = features.iterator(); i.hasNext();)
			{
				IFeature feature = (IFeature)i.next();
				msg.append(Constants.INDENT).append(feature.getVersionedIdentifier());
			}
			msg.append(startSpace.compare());
			UpdaterPlugin.logInfo(
				Messages.get("InstallUpdates.InstallFeaturesComplete")  //$NON-NLS-1$
				 + msg);
			monitors.pop();
		}
	}

	/**
	 * Builds one install operation per feature, in iteration order, and wraps them all in a single
	 * batch operation. When targetSite is null, each operation's site is resolved by getTargetSite
	 * before it is logged.
	 */
	private static IOperation createInstallOperation(Collection features, IConfiguredSite targetSite)
		throws InvocationTargetException, CoreException
	{
		IInstallFeatureOperation [] operations = new IInstallFeatureOperation[features.size()];
		int j = 0;
		for (Iterator i = features.iterator(); i.hasNext();)
		{	
			IFeature feature = (IFeature)i.next();
			IInstallFeatureOperation op = OperationsManager
				.getOperationFactory()
				.createInstallOperation(targetSite, feature, null, null, null);
			if (targetSite == null)
				op.setTargetSite(getTargetSite(op));
			operations[j++] = op;
			UpdaterPlugin.logInfo(Messages.get("InstallUpdates.InstallFeature",  //$NON-NLS-1$
				feature.getVersionedIdentifier(),
				feature.getURL(),
				op.getTargetSite()));
		}
		return OperationsManager.getOperationFactory().createBatchInstallOperation(operations);
	}
	
	private static IConfiguredSite	getTargetSite(IInstallFeatureOperation op)
		throws CoreException
	{
		// Default the installation to the same site where it lives.
		// If not found, fall back on the default behavior of the OperationsManager.
		IConfiguredSite site = op.getFeature().getSite().getCurrentConfiguredSite();
		if (site == null)
		{
			site = UpdateUtils.getDefaultTargetSite(SiteManager.getLocalSite().getCurrentConfiguration(), op);
		}
		// Fails with an assertion if neither the feature's own site nor the default target site
		// gives a configured site.
		Assert.isTrue(site != null, "no configured site found for "  //$NON-NLS-1$
			 + op.getFeature());
		return site;
	}

	/**
	 * Every element must be a FeatureData. All features are uninstalled first, and only then is
	 * each one's previous version, where one exists, configured again.
	 */
	public static void uninstallUpdates(final Collection features)
		throws InvocationTargetException, InterruptedException
	{
		uninstallFeatures(FeatureData.toIFeature(features));

		for (Iterator i = features.iterator(); i.hasNext();)
		{
			FeatureData fd = (FeatureData)i.next();
			FeatureData prev = fd.getPrevInstalledVersion();
			if (prev != null)
				enableFeature(prev.getFeature());
		}
	}

	public static void uninstallFeatures(final Collection features)
		throws InvocationTargetException, InterruptedException
	{
		IRunnableContext dialog = Utilities.getProgressMonitor();
		// Forked but not cancellable, so a rollback cannot be stopped half way.
		dialog.run(true, false, new IRunnableWithProgress()
		{
			public void run(IProgressMonitor monitor) throws InvocationTargetException 
			{
				uninstallFeatures(features, monitor);
			}
		});
	}

	/**
	 * Budgets 11 ticks per feature: 1 for the unconfigure step and 10 for the uninstall
	 * sub-monitor, so 2 features give 22. A missing configured site or a failed operation ends the
	 * loop and skips the remaining features. The finally block still logs the features already
	 * reached.
	 */
	public static void uninstallFeatures(final Collection features, IProgressMonitor monitor)
		throws InvocationTargetException
	{
		IOperationFactory factory = OperationsManager.getOperationFactory();
		monitor.beginTask(Messages.get("InstallUpdates.RollingBack"), 11 * features.size());   //$NON-NLS-1$

		StringBuffer msg = new StringBuffer();
		try
		{
			for (Iterator i = features.iterator(); i.hasNext();)
			{
				IFeature	feature = (IFeature)i.next();
				IConfiguredSite site = feature.getSite().getCurrentConfiguredSite();
				if (site == null)
					throw UpdaterPlugin.newUpdaterException(
						Messages.get("InstallUpdates.NoConfiguredSite", //$NON-NLS-1$
							feature.getURL()));
				// The identifier is appended before the operations run, so a feature that fails
				// part way still appears in the completion log.
				msg.append(Constants.INDENT).append(feature.getVersionedIdentifier());		
				UpdaterPlugin.logInfo(Messages.get("InstallUpdates.UninstallFeature",  //$NON-NLS-1$
					feature.getVersionedIdentifier(), feature.getURL()));
				
				monitor.setTaskName(Messages.get("InstallUpdates.RollbackUpdate", feature.getLabel()));  //$NON-NLS-1$
				IOperation op1 = factory.createUnconfigOperation(site, feature);
				op1.execute(monitor, null);
				monitor.worked(1);
				IOperation op2 = factory.createUninstallOperation(site, feature);
				op2.execute(new ProgressMonitor(monitor, 10), null);
			}
		}
		catch(CoreException e)
		{
			throw new InvocationTargetException(e);
		}
		finally
		{
			monitor.done();
			UpdaterPlugin.logInfo(
				Messages.get("InstallUpdates.UninstallFeaturesComplete") //$NON-NLS-1$
				 + msg.toString());
		}
	}

	/**
	 * Runs without progress reporting; any failure arrives wrapped in an
	 * InvocationTargetException.
	 */
	public static void uninstallFeature(IFeature feature)
		throws InvocationTargetException
	{
		uninstallFeatures(toCollection(feature), new NullProgressMonitor());
	}

	/**
	 * Configures the feature again on the site it currently belongs to; a feature without a
	 * configured site raises an updater exception, wrapped like any other CoreException.
	 */
	public static void enableFeature(IFeature feature)
		throws InvocationTargetException
	{
		IOperationFactory factory = OperationsManager.getOperationFactory();
		try
		{
			IConfiguredSite site = feature.getSite().getCurrentConfiguredSite();
			if (site == null)
				throw UpdaterPlugin.newUpdaterException(
					Messages.get("InstallUpdates.NoConfiguredSite", //$NON-NLS-1$
						feature.getURL()));

			UpdaterPlugin.logInfo(Messages.get("InstallUpdates.EnableFeature",  //$NON-NLS-1$
					feature.getVersionedIdentifier(), feature.getURL()));

			IOperation op = factory.createConfigOperation(site, feature);
			op.execute(new NullProgressMonitor(), null);
		}
		catch(CoreException e)
		{
			throw new InvocationTargetException(e);
		}
	}


	private static Collection toCollection(IFeature feature)
	{
		Collection result = new ArrayList(1);
		result.add(feature);
		return result;
	}
}
