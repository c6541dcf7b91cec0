/*
 * Searches update sites for features using the Eclipse update search API, with a progress dialog.
 * The public entry points choose a site list from ProductRegistry, and the first search() turns it
 * into an UpdateSearchRequest. The second search() adds back-level and environment filters, then
 * runs a RunSearch in a forked, cancellable progress context. Inside that run,
 * SiteSearchCategory's single Query walks each site's feature references and feeds the features
 * that pass the filters into the RunSearch's list, which is returned.
 */
package com.ibm.orca.updater.actions;

import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.ProductRegistry;
import com.ibm.orca.updater.UpdaterPlugin;
import com.ibm.orca.updater.Utilities;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.search.BackLevelFilter;
import org.eclipse.update.search.EnvironmentFilter;
import org.eclipse.update.search.IQueryUpdateSiteAdapter;
import org.eclipse.update.search.IUpdateSearchCategory;
import org.eclipse.update.search.IUpdateSearchFilter;
import org.eclipse.update.search.IUpdateSearchQuery;
import org.eclipse.update.search.IUpdateSearchResultCollector;
import org.eclipse.update.search.IUpdateSiteAdapter;
import org.eclipse.update.search.UpdateSearchRequest;
import org.eclipse.update.search.UpdateSearchScope;

public class FindUpdates
{
	private FindUpdates() {}

	/**
	 * Searches the discovery sites and adds whatever is found to the product registry.
	 */
	public static void findNewFeatures()
		throws InvocationTargetException, InterruptedException, CoreException
	{
		Collection features = search(ProductRegistry.getDiscoverySites());
		ProductRegistry.addFeatures(features);
	}

	/**
	 * Passes false to getUpdateSites, unlike findUpdaterUpdates, and stores the results in the
	 * registry instead of returning them.
	 */
	public static void findUpdates()
		throws CoreException, InvocationTargetException, InterruptedException
	{
		Collection features = search(ProductRegistry.getUpdateSites(false));
		ProductRegistry.addFeatures(features);
	}

	/**
	 * Passes true to getUpdateSites and returns the matches to the caller without adding them to
	 * the registry.
	 */
	public static Collection findUpdaterUpdates()
		throws InvocationTargetException, InterruptedException
	{
		return search(ProductRegistry.getUpdateSites(true));
	}

	/**
	 * Each element of sites must be an IUpdateSiteAdapter; any other type makes the cast throw
	 * ClassCastException. An empty collection gives a scope with no sites.
	 */
	private static Collection search(Collection sites)
		throws InvocationTargetException, InterruptedException
	{
		UpdateSearchScope scope = new UpdateSearchScope();
		for (Iterator i = sites.iterator(); i.hasNext();)
		{
			IUpdateSiteAdapter site = (IUpdateSiteAdapter)i.next();
			String label = site.getLabel();
			// Sites without a label get a generic localized name, so the scope never receives a
			// null label.
			if (label == null)
				label = Messages.get("FindUpdates.UpdateSite"); //$NON-NLS-1$
			// The empty array means no categories are skipped on that site.
			scope.addSearchSite(label, site.getURL(), new String[0]);
		}
		return search(new UpdateSearchRequest(new SiteSearchCategory(), scope));
	}
	

	private static Collection search(UpdateSearchRequest searchRequest)
		throws InvocationTargetException, InterruptedException
	{
		// Both filters are consulted by Query.run, once on each feature reference and again on the
		// loaded feature.
		searchRequest.addFilter(new BackLevelFilter());
		searchRequest.addFilter(new EnvironmentFilter());

		IRunnableContext dialog = Utilities.getProgressMonitor();
		RunSearch runSearch = new RunSearch(searchRequest);
		// Runs forked and cancellable. runSearch's features list is read only after run returns,
		// so the caller sees the completed collection.
		dialog.run(true, true, runSearch);
		return runSearch.getFeatures();
	}

	/**
	 * Adapts a search request to IRunnableWithProgress; the anonymous collector appends each
	 * accepted feature to the features list that getFeatures() returns.
	 */
	static class RunSearch implements IRunnableWithProgress
	{
		private UpdateSearchRequest request;
		ArrayList features = new ArrayList();
		private IUpdateSearchResultCollector collector =
			new IUpdateSearchResultCollector()
		{
			public void accept(IFeature match)
			{
				features.add(match);
			}
		};

		public RunSearch(UpdateSearchRequest request)
		{
			this.request = request;
		}

		/**
		 * CoreException is wrapped because IRunnableWithProgress.run may only throw
		 * InvocationTargetException or InterruptedException. done() runs in the finally block, so
		 * the monitor is closed on success and on failure alike.
		 */
		public void run(IProgressMonitor monitor)
			throws InvocationTargetException
		{
			try
			{
				request.performSearch(collector, monitor);
			}
			catch(CoreException e)
			{
				throw new InvocationTargetException(e);
			}
			finally
			{
				monitor.done();
			}		
		}

		public Collection getFeatures()
		{
			return features;
		}
	}


	/**
	 * Search category with the fixed id below and one Query. setId ignores its argument, so getId
	 * always returns CATEGORY_ID.
	 */
	private static class SiteSearchCategory implements IUpdateSearchCategory
	{
		private static final String CATEGORY_ID =
			"com.ibm.orca.updater.actions.search"; //$NON-NLS-1$
		private IUpdateSearchQuery [] queries =
			new IUpdateSearchQuery[] { new Query() };

		public String getId()
		{
			return CATEGORY_ID;
		}

		public void setId(String id) {}

		public SiteSearchCategory() {}

		public IUpdateSearchQuery[] getQueries()
		{
			return queries;
		}

		private static class Query implements IUpdateSearchQuery
		{
			Query()
			{
			}
		
			/**
			 * Returning null supplies no extra query site, so only the sites in the request's
			 * scope are searched.
			 */
			public IQueryUpdateSiteAdapter getQuerySearchSite()
			{
				return null;
			}
		
			/**
			 * Checks each reference against the filter before calling getFeature, so features the
			 * reference filter rejects are never loaded. A CoreException is logged as a warning
			 * and the loop continues with the next reference. worked(1) sits in finally, so the
			 * ticks match refs.length even when a reference fails; a cancel stops the loop at the
			 * next check.
			 */
			public void run(ISite site, String [] categoriesToSkip, IUpdateSearchFilter filter,IUpdateSearchResultCollector collector, IProgressMonitor monitor)
			{
				ISiteFeatureReference [] refs = site.getFeatureReferences();	
				String msg = null;	
				String processing =
					""; //$NON-NLS-1$
				monitor.beginTask(processing, refs.length);
				for (int i = 0; i<refs.length && !monitor.isCanceled(); i++)
				{
					ISiteFeatureReference ref = refs[i];
					try
					{
						if (filter.accept(ref))
						{
							IFeature feature = ref.getFeature(null);
							if (filter.accept(feature))
								collector.accept(feature);
								
							// The sub-task label is shown for every feature the reference filter
							// passes, including ones the feature filter then rejects.
							monitor.subTask(feature.getLabel());
						}
					}
					catch(CoreException e)
					{
						msg = UpdaterPlugin.toString(e);
						UpdaterPlugin.logWarning(msg);
					}
					finally
					{
						monitor.worked(1);
					}
				}
			}
		}
	}
}
