package com.ibm.orca.updater;

import com.ibm.orca.updater.handlers.BaseInstallHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.update.configuration.IVolume;
import org.eclipse.update.configuration.LocalSystemInfo;

/**
 * Routines for checking for free disk space on volumes prior to installation.
 * Checking is currently disabled.
 */
public class DiskSpace {
	/** flag to disable disk space checking */ 
	private static final boolean DISABLE= true;
	
	/** a data holder for disk space information about a single volume */
	private static class VolumeData {
		/**
		 * Filled by init(). get() and check() read it directly, so init() must run before either
		 * is called.
		 */
		private static VolumeData[] data; 
		private static final String DF_CMD= "df -k -l -P";
		/** initializes the cached volume data */
		public static void init() throws IOException {
			data= create();
		}
		/* create an array of volume data objects */
		public static VolumeData[] create() {
			return new VolumeData[0];
		}
		/**
		 * Parses "df -P" output. The first line is a header, so there are lines.length-1 entries,
		 * read from index 1. Column 3 is free kilobytes and column 5 is the mount point. If the
		 * command fails, this logs and returns an empty array.
		 */
		private static VolumeData[] createLinux() {
			try {
				String output= BaseInstallHandler.runCommand(DF_CMD, null, null);
				String[] lines= output.split("\\r*\\n");
				VolumeData[] result= new VolumeData[lines.length-1];
				for (int i= 1; i < lines.length; i++) {
					// assumes df output has these columns:
					// <volname> <total> <used> <free> <percent> <mountpoint>
					String[] tokens= lines[i].split("\\s+");
					long free= Long.parseLong(tokens[3]);
					String path= tokens[5];
					result[i-1]= new VolumeData(path, free);
				}
				return result;
			} catch (CoreException e) {
				UpdaterPlugin.logWarning("error running {0}: {1}", DF_CMD, e);
			}
			return new VolumeData[]{};
		}
		
		/** volumes cache for win32 */
		private static File[] volumes= null;
		/**
		 * Fixed drives are collected once and cached in volumes, but free space is re-read on
		 * every call. A volume with unknown size is logged and still returned.
		 */
		private static VolumeData[] createWin32() {
			if (volumes == null) {
				IVolume[] allVolumes= LocalSystemInfo.getVolumes();
				ArrayList list= new ArrayList(allVolumes.length);
				for (int i= 0; i < allVolumes.length; i++) {
					IVolume v= allVolumes[i];
					// only fixed drives
					if (v.getType() == LocalSystemInfo.VOLUME_FIXED) {
						list.add(v.getFile());
					}
				}
				volumes= new File[list.size()];
				list.toArray(volumes);
			}
			VolumeData[] result= new VolumeData[volumes.length];
			for (int i= 0; i < volumes.length; i++) {
				File f= volumes[i];
				result[i]= new VolumeData(f.getPath(), LocalSystemInfo.getFreeSpace(f));
				if (result[i].getFreeSpace() == SIZE_UNKNOWN) {
					UpdaterPlugin.logWarning("can't determine free space for {0}", result[i].path);
				}
			}
			return result;
		}
		
		/**
		 * Picks the longest volume path that prefixes location, so a /home mount wins over /. A
		 * null beanId means the parent of the workbench install dir. Returns null, after logging,
		 * when nothing matches or the lookup throws.
		 */
		public static VolumeData get(String beanId) {
			try {
				String location= beanId == null ? Utilities.getWorkbenchInstallDir().getParent() : Utilities.getBeanLocation(beanId);
				VolumeData result= null;
				for (int i= 0; i < data.length; i++) {
					VolumeData v= data[i];
					if (v.contains(location) && (result == null || v.path.length() > result.path.length()) ) {
						result= v;
					}
				}
				if (result != null) {
					return result;
				} 
				UpdaterPlugin.logWarning("failed to find volume for: bean={0} location={1}", beanId, location);
			} catch (Exception e) {
				UpdaterPlugin.logWarning("exception determining volume for {0}\n{1}", beanId, Utilities.getStackTrace(e));
			}
			return null;
		}
		/**
		 * Returns the first volume whose known free space is below max. Volumes of unknown size
		 * are skipped. Returns null when everything fits.
		 */
		public static VolumeData check() {
			for (int i= 0; i < data.length; i++) {
				VolumeData v= data[i];
				if (v.getFreeSpace() != SIZE_UNKNOWN && v.getFreeSpace() < v.max) {
					return v;
				}
			}
			return null;
		}

		public String path;
		public long free;
		public long total;
		public long max;

		public VolumeData(String path, long free) {
			this.path= path;
			this.free= free;
			this.total= 0;
			this.max= 0;
		}
		public long getFreeSpace() {
			return this.free;
		}
		/** adds size of a new component to the load on this volume */
		public void add(long ds, long is) {
			this.total+= is;
			long total= this.total+2*ds;
			if (total > this.max) {
				this.max= total;
			}
		}
		/** true if given path is on this volume */
		public boolean contains(String path) {
			// Prefix match that ignores case everywhere except Linux, so "C:\x" matches volume
			// "c:\".
			return path.regionMatches(!Utilities.isLinux(), 0, this.path, 0, this.path.length());
		}
		public String toString() {
			StringBuffer result= new StringBuffer();
			result
				.append("total=").append(this.total)
				.append(" max=").append(this.max)
				.append(' ').append(this.path)
				.append(' ').append(this.getFreeSpace());
			return result.toString();
		}
	}
	
	private static final long SIZE_UNKNOWN= -1;
	
	public static class Info {
		/**
		 * Free space is captured at construction. compare() takes a fresh snapshot to diff
		 * against.
		 */
		private VolumeData[] volumes= VolumeData.create();
		public String compare() {
			String result= Constants.EMPTY;
			Info curr= new Info();
			for (int i= 0; i < this.volumes.length; i++) {
				long prevFree= this.volumes[i].getFreeSpace(); 
				long currFree= curr.volumes[i].getFreeSpace(); 
				if (prevFree == SIZE_UNKNOWN || currFree == SIZE_UNKNOWN) continue;
				// Only decreases are reported. For example, 500 then 420 gives "used 80k"; growth
				// is ignored.
				long change= prevFree - currFree;
				if (change > 0) {
					result+= Constants.INDENT+"used "+change+"k"+" on "+this.volumes[i].path;
				}
			}
			return result;
		}
		public void logDiff(String id) {
		}

	}
		
	/**
	 * Check the partitions containing selected updates for free space.
	 * Checking is currently disabled, so this always returns null.
	 * @param updates 0 or more IUpdate objects selected for update
	 * @return null
	 */
	public static String check(Collection updates) throws CoreException, IOException {
		return null;
	}
}
