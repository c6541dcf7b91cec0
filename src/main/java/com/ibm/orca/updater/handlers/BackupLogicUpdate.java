package com.ibm.orca.updater.handlers;

import com.ibm.orca.updater.FeatureData;
import com.ibm.orca.updater.ProductData;
import com.ibm.orca.updater.ProductRegistry;
import com.ibm.orca.updater.UpdaterPlugin;
import com.ibm.orca.updater.Utilities;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;

/**
 * Backs up, zips, restores and cleans up proxy directories, and edits the platform file of the
 * target workbench. The flags, counters and link paths are static, so they are shared by every
 * instance.
 */
public class BackupLogicUpdate {
	
	private String pathName;
	private String pathSearched;
	private ArrayList dirValueList = new ArrayList();
	private ArrayList dirWrittenList = new ArrayList();
	private static boolean lastFeatureInitialise = false;
	/** installation of feature **/
	private URL featureInstallationURL;
	/** total features to install **/
	private static int totalFeaturesToInstall;
	/** flag values read from the RPU.properties file **/
	private static Hashtable fileValueList = new Hashtable();
	private ArrayList dirUpdatedWithZipList = new ArrayList();
    /** counter for number of features installed **/
	private static int updatesCounter = 0;
	private static boolean overwriteLastInitialise = false;
	/**
	 * Set by getFileTriggerValues to the proxies features path.
	 */
	private static String targetWorkspace = "";
	private static ArrayList cleanUpPathList = new ArrayList();
	private static ArrayList linkFilePathList = new ArrayList();
	private static boolean eclipseInstallHandInitFlag = false;
	
	/**
	 * Returns the paths of the link files in the links directory of the target workbench
	 * 
	 * @throws CoreException
	 */
	public static ArrayList getLinkFilePath() throws CoreException {
		
		// The shared static list is replaced on every call. It is null when the links directory
		// cannot be listed, for example when it is missing. Subdirectories are listed as well. The
		// two branches differ only in the path separator.
		linkFilePathList = new ArrayList();
		if (Utilities.getOS().equals("win32")){
			String targetWorkbenchPath = Utilities.getTargetWorkbench().toString();
			targetWorkbenchPath = targetWorkbenchPath + "\\" + "links" + "\\";
			File filePath = new File(targetWorkbenchPath);
			File[] totalFiles = filePath.listFiles();
			if (totalFiles != null) {
				for (int i = 0 ; i < totalFiles.length; i++){
					try {
					  	File tempFileContent = new File(totalFiles[i].getAbsolutePath());			
					  linkFilePathList.add(tempFileContent.getAbsolutePath());
					} catch (Exception e) {};
				}
			} else { linkFilePathList = null; }
		} else {
			  
			String targetWorkbenchPath = Utilities.getTargetWorkbench().toString();
			targetWorkbenchPath = targetWorkbenchPath + "/" + "links"+ "/";
			File filePath =  new File(targetWorkbenchPath);
			File[] totalFiles = filePath.listFiles();
			if (totalFiles != null) {
				for (int i = 0 ; i < totalFiles.length; i++){
					try {
					   	File tempFileContent = new File(totalFiles[i].getAbsolutePath());			
					  linkFilePathList.add(tempFileContent.getAbsolutePath());
					} catch (Exception e) {};
				}
			} else { linkFilePathList = null; }
		}
		return linkFilePathList;
	}
	/**
	 * Unzipping the backup files into a backup directory next to the zip file
	 * @param ZipFilePathToBeUnzipped
	 * @throws CoreException
	 */
	public void unzipBackupFiles (String ZipFilePathToBeUnzipped) throws CoreException {
		
		/** entry to a zipFile **/
		ZipEntry entry;
		/** the absolute directory path **/
		String fullFilePath;
		/** name of the entry inside the zip file **/
		String partialFilePath;
		/** The split directory paths placed in directory array **/
		String[] dirToBeCreated;
		/** temp directory  **/
		String childDir;
		/** file written flag  **/
		boolean writtenFlag = false;
		/** unZipFlag for successful unzip **/
		boolean unzipFlag = true;
		/** Zip file to be unziped **/
		ZipFile zipFile = null;
		
		try {
				
			  	zipFile = new ZipFile(ZipFilePathToBeUnzipped);
			  	/** entries in  a zip file to be unziped **/
			  	Enumeration entries = zipFile.entries();
			  	File tempFile = new File (zipFile.getName());
			  	/** directory path, where backup zip files are stored **/
			  	String parentDirFilePath = tempFile.getParent();
			  	// The backup directory sits next to the zip. For example, "C:\p\backup.zip"
			  	// restores into "C:\p\backup". Only this last level is created, since its parent
			  	// already holds the zip.
			  	parentDirFilePath = parentDirFilePath + "\\" + "backup";
			  	File createBackUpFile = new File(parentDirFilePath);
				if (!createBackUpFile.exists()) {
					createBackUpFile.mkdir();
				}
				/** while loop to traverse to all the entries of a zip file **/
			  	while (entries.hasMoreElements()) {
				  	entry = (ZipEntry) entries.nextElement();
				  	partialFilePath = entry.getName();
				  	fullFilePath = parentDirFilePath;
				  	File entryTarget = new File(parentDirFilePath + "\\" + partialFilePath);
				  	// An entry whose canonical target falls outside the backup directory is
				  	// skipped, not written. Because unzipFlag is cleared, the zip file is kept
				  	// rather than deleted.
				  	if (!isInsideDirectory(createBackUpFile, entryTarget)) {
				  		unzipFlag = false;
				  		UpdaterPlugin.logInfo("Skipped zip entry outside " + parentDirFilePath + ": " + partialFilePath);
				  		continue;
				  	}
				 
				  	// Entry names may use "\", "/" or both. With exactly one "\", the second part
				  	// is split again on "/". For example, "files\a/b.txt" becomes
				  	// ["files","a/b.txt"], then copyOf pads it to ["files","a/b.txt",null], and
				  	// the loop fills it to ["files","a","b.txt"].
				  	dirToBeCreated = partialFilePath.split("\\\\");
				  	/** for entry names mixing "\" and "/" separators **/
				  	if (dirToBeCreated.length == 2) {
				  		String[] dirWithfwdSlash = dirToBeCreated[1].split("\\/");
				  		dirToBeCreated = Arrays.copyOf(dirToBeCreated, dirWithfwdSlash.length + 1);
				  		for (int i=0;i<dirWithfwdSlash.length;i++) {
					  		dirToBeCreated[i+1] = dirWithfwdSlash[i];
					  	}
				  	} else if (dirToBeCreated.length < 2){
				  		String[] dirToBeCreated1 = partialFilePath.split("\\/");
					  	dirToBeCreated = dirToBeCreated1;
				  	}
				  	if (entry.isDirectory()) {
					  	for (int i=0;i<dirToBeCreated.length;i++) {
						  	 childDir = dirToBeCreated[i];
						  	 
						  	 fullFilePath = fullFilePath + "\\" + childDir;
						  	 File unzipCreateDir = new File (fullFilePath);		
						  	 // The check skips mkdir when the built path is the backup directory
						  	 // itself, for example when a segment is empty. The comparison ignores
						  	 // case because these are Windows paths.
						  	 if (!parentDirFilePath.equalsIgnoreCase(unzipCreateDir.getPath())){
						  	 	unzipCreateDir.mkdir();
						  	 }
					  	 }
				  	  	
				  	} else {
					  	// The last segment is the file name, so only the segments before it are
					  	// created as directories. They are created one level at a time, parents
					  	// first, because mkdir does not create missing parents.
					  	for (int i=0;i<dirToBeCreated.length - 1;i++) {
						  	 childDir = dirToBeCreated[i];
						  	 if (dirToBeCreated.length > 1){
						  	 	fullFilePath = fullFilePath + "\\" + childDir;
						  	 	File unzipCreateDir = new File (fullFilePath);		 	
						  		if (!parentDirFilePath.equalsIgnoreCase(unzipCreateDir.getPath())){
								 	 unzipCreateDir.mkdir();
					  	 		}
						  	}
						  	
					  	}
					  	// The target path is the same one checked by isInsideDirectory above.
					  	// unzipIntoFiles closes both streams.
					  	writtenFlag =  unzipIntoFiles(zipFile.getInputStream(entry),
								new BufferedOutputStream (new FileOutputStream (parentDirFilePath + "\\" + entry.getName())));
					  	if (writtenFlag == false) {
					  		unzipFlag = false;
							UpdaterPlugin.logInfo("Error during writing file back: " + parentDirFilePath);
						}
					
				  	}
			  	 }
			  	// The zip is closed before it is deleted, since an open file cannot be deleted on
			  	// Windows. The second close in the finally block has its error ignored.
			  	zipFile.close();
			  	UpdaterPlugin.logInfo("Restored ZipFile to " + parentDirFilePath);
			  	File deleteZipFile = new File (ZipFilePathToBeUnzipped);
			  	// The zip is deleted only when every entry was inside the backup directory and
			  	// written without error. Otherwise it stays, so the restore can be repeated.
			  	if (unzipFlag == true) {
					deleteZipFile.delete();
				}
			  	UpdaterPlugin.logInfo("Deleted backup Zip file from " + parentDirFilePath);
		} catch (IOException e) {
			UpdaterPlugin.logInfo("Error during restoring Zip File: " + ZipFilePathToBeUnzipped);
			return;
		} catch (Exception e) {
			UpdaterPlugin.logInfo("Error during restoring Zip File: " + ZipFilePathToBeUnzipped);
			return;
		} finally {
			close(zipFile);
		}
		
	}
	/**
	 * Tells whether the given file lies inside the given directory
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		// The separator is appended so that a sibling whose name only starts with the directory
		// name is not taken as inside. For example, "C:\p\backup2\x" starts with "C:\p\backup" but
		// not with "C:\p\backup\".
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}
	/**
	 * Writes an inputStream to outputStream
	 * @return success/fail
	 */
	public boolean unzipIntoFiles (InputStream in, OutputStream out) {
		// Both streams are closed here whether or not the copy succeeds, so the caller must not
		// use them afterwards. A failure is reported as false, not thrown.
		try {
			byte[] buffer = new byte[1024];
			int len;
			// read returns -1 at end of stream, so the loop ends only then.
			while ((len = in.read(buffer)) >= 0) {
			    out.write(buffer, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			UpdaterPlugin.logInfo("Error during restore while writing");
			return false;
		} finally {
			close(in);
			close(out);
		}
		return true;
	}

	/** closes a stream, reader or zip file if it was opened; an error on closing is ignored */
	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * To Delete content in a Platform file if proxy is deleted.
	 * @param platformFilePath
	 * @throws CoreException
	 */
	public static void deletePlatform (File platformFilePath) throws CoreException { 
		
		/** lines of the platform file which are kept **/
		ArrayList readingList = new ArrayList();
		/** ArrayList for Modified Array list **/
		ArrayList modifiedLinkFilePathList = new ArrayList();
		/** linkFilePath **/
		String LinkFilePathFromArray;
		String LinkFilePathFromPlatformFile;
		boolean arrayListFoundFlag = false;
		String linkToBeDeleted = "";
		
		linkFilePathList = getLinkFilePath();
		// null means the links directory could not be listed, and the platform file is then left
		// unchanged.
		if (linkFilePathList == null) return;
		String linkPath;
		/** Collects the link file paths with "/" separators, 
		 * skipping the com.ibm.rational.sdpisv.link file **/
		for (int l=0; l<linkFilePathList.size(); l++) {
				String linkPathFromList = (String) linkFilePathList.get(l);
				// Only backslash-separated paths are split, so the file name is compared on its
				// own only for Windows paths. The excluded link is left out of the paths to be
				// removed.
				String[] linkPathArray = linkPathFromList.split("\\\\");			
				for (int m=0; m<linkPathArray.length; m++){
					linkToBeDeleted = linkPathArray[m];
					if (linkToBeDeleted.equalsIgnoreCase("com.ibm.rational.sdpisv.link")) {
						arrayListFoundFlag = true;
						break;
					}
				}
				if (!arrayListFoundFlag){
					linkPath = linkPathFromList;
					// Separators are turned into "/" to match the form used by the platform file
					// entries.
					linkPath = linkPath.replaceAll("\\\\","/");
					modifiedLinkFilePathList.add(linkPath);
				} else {
					arrayListFoundFlag = false;
				}
		}
		int foundCounter = 0, i = 0, j = 0, k = 0;
		boolean matchf = false;
		BufferedReader newBuffer = null;
		PrintWriter out = null;
		
		try {
			newBuffer = new BufferedReader(new FileReader(platformFilePath));
			String tempLineFromFile;
			boolean modifiedfoundflag = false;
			while (newBuffer != null) {
					
					LinkFilePathFromPlatformFile = "";
				  	tempLineFromFile = newBuffer.readLine();			  	
				  	modifiedfoundflag = false; 
				  	matchf = true;
				  	if ((tempLineFromFile == null)) break;
			
				  	// The part after each marker starts with the link file path. For example, a
				  	// line holding linkfile="C:/w/links/a.link" splits into the text before the
				  	// marker and the text starting "C:/w/links/a.link".
				  	String[] lineParts = tempLineFromFile.split("linkfile=\"");
				   	i=0;
					while (i < lineParts.length){
						LinkFilePathFromPlatformFile = "";
						if (i != lineParts.length){
							matchf = true;
						}
						LinkFilePathFromPlatformFile = lineParts[i];
						// An empty part ends the scan with matchf still true. So blank lines, and
						// lines that start with the marker, are not written back.
						if (LinkFilePathFromPlatformFile.length() == 0) break;
						// After a match, every following line is dropped until a line that is
						// exactly "</site>", with no surrounding whitespace. That closing line is
						// dropped too, so the whole site block goes.
						if (foundCounter == 1){
							if (LinkFilePathFromPlatformFile.equals("</site>")) {
								foundCounter = 0;
							}
							break;
						} else { 
								LinkFilePathFromArray = "";
								matchf = false;
							  	for (int l=0; l<modifiedLinkFilePathList.size(); l++) {
							  		matchf = true;
							  		modifiedfoundflag = false;
							  		LinkFilePathFromArray = (String) modifiedLinkFilePathList.get(l);
					
							  		j = 0; k = 0;
							  		/** compares the platform file entry with the link file path, character by character **/
							  		k : while (matchf) {
							  		// Characters are compared ignoring case. A match means the
							  		// whole link path is a prefix of this part of the line.
							  		if ((String.valueOf(LinkFilePathFromPlatformFile.charAt(k))).equalsIgnoreCase(String.valueOf(LinkFilePathFromArray.charAt(j)))){
							  				matchf = true;	
							  		} else {
							  				if (LinkFilePathFromArray.length() == k) {
							  					matchf = false;
							  					break k;
							  				}
							  				matchf = false;
							  				break k;
							  		}
							  		k++; j++;
							  		if (LinkFilePathFromArray.length() == k){
							  				foundCounter = 1;
							  				modifiedfoundflag = true;
							  				break k;
							  		}
							  	} // While loop k ends here
							  	if (modifiedfoundflag) break;
							} // For loop l ends here
						}
					i++;
					}
					
				
				// matchf is false only when no link path matched this line. Those lines are the
				// ones kept. With no link files left, every non-blank line is kept.
				if (!matchf) {
					readingList.add(tempLineFromFile);
					matchf = true;
				} else {matchf = true;}
			}
			
			// The reader is closed before the same file is reopened for writing, which replaces
			// its content with the kept lines.
			newBuffer.close();
			
			out = new PrintWriter (new BufferedWriter (new FileWriter(platformFilePath)));
			for (int i1=0; i1<readingList.size(); i1++){
				out.println((String)readingList.get(i1));
				out.flush();
			}
			out.close();
			UpdaterPlugin.logInfo("Platform XML file modified: " + platformFilePath);
		} catch (FileNotFoundException e) {
			UpdaterPlugin.logInfo("Could't modify Platform File: " + platformFilePath);
		} catch (IOException e) {
			UpdaterPlugin.logInfo("Could't modify Platform File: " + platformFilePath);
		} finally {
			close(newBuffer);
			close(out);
		}
	}
	/**
	 * @return Returns the pathName.
	 */
	public String getPathName() {
		return pathName;
	}
	/**
	 * @param pathName The pathName to set.
	 */
	public void setPathName(String pathName) {
		this.pathName = pathName;
	}
	
	/**
	 * @return Returns the pathSearched.
	 */
	public String getPathSearched() {
		return pathSearched;
	}
	/**
	 * @param pathSearched The pathSearched to set.
	 */
	public void setPathSearched(String pathSearched) {
		this.pathSearched = pathSearched;
	}
	
	/**
	 * Checks for path length proxies affected and calls the method that creates zip file
	 * @param directoryPath
	 * @param parentDirectory
	 * @return Boolean Flag
	 * @throws CoreException
	 */
	public Boolean checkProxiesforLength(String directoryPath, String parentDirectory) throws CoreException {
		
		/** flag is set true all the backup operations completed successfully **/
		Boolean checkAffectedProxyFlag = new Boolean(false);
		String proxyDir;
		String backUpDirPath;
		
		try {
			File allProxyDir = new File (directoryPath);
			/** array of directories present inside a directoryPath**/
			String[] dirNamesInProxyDir = allProxyDir.list();
			// A directory that cannot be listed counts as success, so there is nothing to zip.
			if (dirNamesInProxyDir == null){
				checkAffectedProxyFlag = new Boolean(true);
				return checkAffectedProxyFlag;
			}
			
			ArrayList directoryListOfBackUp = new ArrayList();
			for (int i=0; i < dirNamesInProxyDir.length; i++) {
				proxyDir = directoryPath + "\\" + dirNamesInProxyDir[i];
				backUpDirPath = directoryPath + "\\" + dirNamesInProxyDir[i] + "\\" + "backup";
				
				File checkForBackUpDir = new File(backUpDirPath);
				if (checkForBackUpDir.exists()) {				
					directoryListOfBackUp = getPropertiesFile(backUpDirPath);
					if (directoryListOfBackUp == null) {
						directoryListOfBackUp = new ArrayList();
					}
					for (int j=0; j < directoryListOfBackUp.size(); j++){
						String[][] filePath = (String[][]) directoryListOfBackUp.get(j);
						
						// Only the absolute path is measured against the 256-character limit. The
						// first long path found zips that proxy's whole backup, and its remaining
						// entries are not checked.
						if (filePath[0][1].length() > 256) {
							
							/** zips the backup of this proxy **/
							createZipFiles((directoryPath + "\\" + dirNamesInProxyDir[i] + "\\" + "backup.zip"), 
									backUpDirPath, directoryPath + "\\" + dirNamesInProxyDir[i]);
							UpdaterPlugin.logInfo("BackUp long path proxies into Zip: " + proxyDir);
								
							break;
					    }
					} // inner for loop ends here
				} // if statement ends here
			}//	outer for loop ends here
						
			// false is returned only when zipping throws a CoreException. Proxies without a backup
			// directory are left as they are.
			checkAffectedProxyFlag = new Boolean(true);
		} catch (CoreException e) {
			UpdaterPlugin.logInfo("Error zipping long path proxies: ");
			checkAffectedProxyFlag = new Boolean(false);
		}
		
		return checkAffectedProxyFlag;
	}
	
	/**
	 * Creates Zip file from the backuped files, which are having path length more than 256
	 * @param zipFile path, which files needs to be added and the parent directory of the file added
	 * @throws CoreException
	 */
	public void createZipFiles (String zipFilePath, String directoryPath, String parentDirPath) throws CoreException {
		
		ZipOutputStream zout = null;
		FileInputStream in = null;
		try	{	
			ArrayList dirInfoList = getPropertiesFile(directoryPath);
			// When there is nothing to list, no zip file is created. A null from a failed read is
			// treated the same way.
			if (dirInfoList == null || dirInfoList.size() == 0) {
				UpdaterPlugin.logInfo("No Files to Zip: " + directoryPath);
				return;	
			}
							
			zout = new ZipOutputStream(new FileOutputStream(zipFilePath));
			String[][] pathAndFileName;
			ZipEntry tempEntry = null;
			for (int i=0; i < dirInfoList.size(); i++){
				pathAndFileName = (String[][]) dirInfoList.get(i);
				// A new entry is started only when the name differs, ignoring case, from the
				// previous one. Consecutive duplicate names therefore write into the same entry.
				if ((tempEntry == null) || (!tempEntry.getName().equalsIgnoreCase(pathAndFileName[0][0]))){
					tempEntry = new ZipEntry(pathAndFileName[0][0]);
					zout.putNextEntry(tempEntry);
				}
			
					
				File writingFile = new File(pathAndFileName[0][1]);   
				// Paths that are not regular files still get an entry, but with no content.
				if (writingFile.isFile()){
					in = new FileInputStream(writingFile);
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0){
						zout.write(buf,0,len);
					}
					in.close();
				}
			}		
			zout.close();
			UpdaterPlugin.logInfo("Backup into Zip Files from " + directoryPath);
				
				// The source files and the "files" directory are removed only after the zip has
				// been closed without error.
				for (int j=0; j < dirInfoList.size(); j++){
					pathAndFileName = (String[][]) dirInfoList.get(j);
					File tempFileToDelete = new File(pathAndFileName[0][1]);
					tempFileToDelete.delete();
				}
				deletingDir(directoryPath + "\\" + "files");
			
				 UpdaterPlugin.logInfo("Deleted the backup files from " + parentDirPath);
						
		} catch (FileNotFoundException e) {
			UpdaterPlugin.logInfo("Error creating zip file: " + parentDirPath);
			throw UpdaterPlugin.toCoreException(e);
		} catch (IOException e) {
			UpdaterPlugin.logInfo("Error creating zip file: " + parentDirPath);
			throw UpdaterPlugin.toCoreException(e);
		} catch (Exception e) {
			UpdaterPlugin.logInfo("Error creating zip file: " + parentDirPath);
			throw UpdaterPlugin.toCoreException(e);
		} finally {
			close(in);
			close(zout);
		}
	}
	
	
	/**
	 * Reads all the properties files generated during installations and updates.
	 * So that if there is any Backup, Path Length  Proxies will be Zipped into a single file
	 * @param directoryPath
	 * @return List of absolute paths files needs to be added to zip
	 */
	public ArrayList getPropertiesFile(String directoryPath) {
		
		ArrayList dirInfoList = new ArrayList();
		/** Reading the names of the files in the dir **/
		File getPropertiesFile = new File(directoryPath);
		/** This entire block reads for the properties file and checks for any backup available in the 
		 * Dir, if so obtains the Relative and absolute names of the Files to be converted into Zip Files **/
		if (getPropertiesFile.canRead()) {
			File[] fileList = getPropertiesFile.listFiles();
			/** if the dir holds only one file then directly read that file **/
			if (fileList.length == 1){
				dirInfoList = getbackUpPath(fileList[0]);
			}
			for (int i = 0; i < fileList.length; i++) {
				
				if (fileList[i].isDirectory()){
					continue;
				} else {
				
					String fileName = fileList[i].getName();
					String fileNameString = fileName.substring((fileName.length() - 10), fileName.length());
					if (fileNameString.equals("properties")) {
						dirInfoList = getbackUpPath(fileList[i]);
						break;
					}
				}	
			}
		}
		return dirInfoList;
	}
	

	/** 
	 * Gets the Absolute Paths of the Files which needs to be converted into Zip Files  
	 * and the relative path of the file which needs to be added
	 * @param propertiesFile
	 * @return 2-D array containg name and absolute path of the file
	 */
	public  ArrayList getbackUpPath (File propertiesFile) {
		
		/** tempLine for storing Lines in properties file **/
		String tempLine;
		/** pathArray to search for keys starting with "r" in properties line **/
		String[] pathArray;
		/** Array list having relative and absolute paths **/
		ArrayList FilesToBeZipped = new ArrayList();
	
		try	{
			if (propertiesFile.canRead()){
				BufferedReader newBuffer = new BufferedReader(new FileReader(propertiesFile));
				while (newBuffer != null){
					tempLine = newBuffer.readLine();
					if (tempLine == null) break;
					pathArray = tempLine.split("=");
					// Only lines whose key starts with "r" are used. Trailing empty parts are
					// dropped by split, so "r1=" is skipped. Only the text between the first and
					// second "=" becomes the path.
					if (pathArray.length == 1) {
						continue;
					} else if (pathArray.length > 1){
						if (pathArray[0].substring(0,1).equals("r")){
							String[][] pathAndFileName = new String[2][2];
							// The entry name uses "/" and the absolute path uses "\". For example,
							// "r1=lib/x.jar" in C:\p\backup gives "files/lib/x.jar" and
							// "C:\p\backup\files\lib/x.jar". Callers read only row 0.
							pathAndFileName[0][0] = "files/" + pathArray[1];
							pathAndFileName[0][1] = propertiesFile.getParent() + "\\" + "files" + "\\" + pathArray[1];
							FilesToBeZipped.add(pathAndFileName);
						}
					}
				}//while ends here
				newBuffer.close();
			}// if ends here
		} catch (FileNotFoundException e) {
			// null signals a read error, while an unreadable file gives an empty list.
			return null;
		} 
		catch (IOException e) {
			return null;
		}
		return FilesToBeZipped;
	}
	
	/****
	 * Deletes the content of the directory at the given path and the directory itself
	 * @param path
	 */
	public void deletingDir (String path) {
		File testFile = new File (path);
		String[] filesFromDir = testFile.list();
		boolean dirCheckFlag = false;
		if (filesFromDir == null) return;
		// An empty directory returns without being deleted.
		if (filesFromDir.length == 0) return;
		for (int i=0; i<filesFromDir.length; i++){
			File fileDirect = new File (path + "\\" + filesFromDir[i]);
			dirCheckFlag = fileDirect.isDirectory();
			if (dirCheckFlag) {
				deletingDir(fileDirect.getPath());
				fileDirect.delete();
				// The parent is deleted after each child. Deletion fails while other children
				// remain, so it succeeds only after the last one, which removes the directory
				// itself.
				fileDirect.getParentFile().delete();
			} else {
				fileDirect.delete();
				fileDirect.getParentFile().delete();
			}
		}
	}

	private void addRollbackableUpdates(List updates, ProductData pd) {
		Iterator i = pd.getVersions().iterator();
		while (i.hasNext()) {
			FeatureData fd = (FeatureData) i.next();
			if (fd.isInstalled() == true){
				if (fd.canRollback()) {
					updates.add(fd);
				}
				// Installed patches are considered even when the feature itself cannot be rolled
				// back.
				Iterator j = fd.getPatchList().iterator();
				while (j.hasNext()) {
					FeatureData patch = (FeatureData) j.next();
					if ((patch.isInstalled()) && (patch.canRollback())) {
						updates.add(patch);
					}
				}
			}	
		}
	}
	
	/**
	 * Gets the ids of all the proxies included by the installed features and their installed patches
	 * @return list of proxy ids in the form identifier_version
	 */
	public ArrayList installedProxies() throws IOException {
		/** proxies of each installed feature and of its installed patches **/
		ArrayList proxiesForProduct;
		ArrayList fixProxiesToKeep;
		ArrayList proxiesToKeep;
		
		Collection products = ProductRegistry.getProducts();
		proxiesToKeep = new ArrayList();
		List optional = new ArrayList();
		
		for (Iterator i = products.iterator(); i.hasNext(); ) {
			ProductData pd = (ProductData) i.next();
			if (pd.isUninstalledNewFeature()) continue;			
			
			if (pd.isInstalledNewFeature()) {			
				addRollbackableUpdates(optional, pd);
			}			
			for (Iterator k = pd.getVersions().iterator(); k.hasNext(); ) {
				FeatureData fd = (FeatureData) k.next();
				if (fd.isInstalled() == false) continue;
				
				proxiesForProduct = getAllInstalledProxies(fd);
				if (proxiesForProduct == null) proxiesForProduct = new ArrayList();
				// The same proxy may be added more than once when several features include it.
				for (int m=0; m < proxiesForProduct.size(); m++){					
					proxiesToKeep.add(proxiesForProduct.get(m));						
				}				
				for (Iterator l = fd.getPatchList().iterator(); l.hasNext(); ) {
					FeatureData patch = (FeatureData) l.next();
					if (patch.isInstalled() == false) continue;
					fixProxiesToKeep = getAllInstalledProxies(patch);
					if (fixProxiesToKeep == null) fixProxiesToKeep = new ArrayList();
					for (int m =0; m<fixProxiesToKeep.size(); m++){						
						proxiesToKeep.add(fixProxiesToKeep.get(m));
					}
					
				}				
			}
		}
		
		return proxiesToKeep;
	}
	
	/**
	 * Lists the ids of all the proxies included by the given feature
	 * @param fd
	 * @return ArrayList of identifier_version strings, null on error
	 */
	private ArrayList getAllInstalledProxies(FeatureData fd){
		/** Feature data of an included proxy **/
		FeatureData proxy ;
		ArrayList proxyToKeep = new ArrayList();
		try {
			for (Iterator i = fd.getIncludes().iterator(); i.hasNext(); ) {	
				proxy = (FeatureData) i.next();
				if (proxy != null) {
					// Ids take the form identifier_version to match the proxy directory names
					// compared in cleanUpDirectories.
					proxyToKeep.add(proxy.getIdentifier() + "_" + proxy.getCurrentVersion());
				}
			}
		} catch (CoreException e) {
			// null on error. The callers substitute an empty list.
			return null;
		}
		
		return proxyToKeep;
	}
	
	/**
	 * Clean up proxies based on the given Arraylist 
	 * @param directoriesToKeep
	 */
	public void cleanUpDirectories(ArrayList directoriesToKeep) {
		
		// A null list, or no proxy site, leaves everything in place. An empty list deletes every
		// entry in the features directory.
		if (directoriesToKeep == null || Utilities.getProxySite() == null) return;
		/** platformString  for OS platform**/
		String platformString = Utilities.getOS();
		String proxySite = "";
		if (platformString.equalsIgnoreCase("win32")) {
			proxySite = Utilities.getProxySite().getSite().getURL().getPath()+"\\features";
		} else {
			proxySite = Utilities.getProxySite().getSite().getURL().getPath()+"/features";
		}
		File dirCleanUp = new File (proxySite);
		String deletionPath = "";
		/** list of files from the above path **/
		String[] dirNamesForCleanUp = dirCleanUp.list();
		if (dirNamesForCleanUp == null) return;
		
		boolean deletionFlag = false;
			for (int i=0; i<dirNamesForCleanUp.length; i++){
				deletionFlag = false;
				boolean dirFoundFlag = false;
				for (int j=0; j<directoriesToKeep.size();j++) {
					// Names must equal an id exactly, including case. "dstfix.log" is kept only
					// when the list is non-empty, because the check sits inside this loop.
					if (dirNamesForCleanUp[i].equals(directoriesToKeep.get(j))){
						dirFoundFlag = true;
						break;
					} else if (dirNamesForCleanUp[i].equalsIgnoreCase("dstfix.log")){
						dirFoundFlag = true;
					}
				}
				if (!dirFoundFlag){
					deletionPath = "";
					if (platformString.equalsIgnoreCase("win32")) {
						deletionPath = proxySite+"\\"+dirNamesForCleanUp[i];
					} else {
						deletionPath = proxySite+"/"+dirNamesForCleanUp[i];
					}
					deletionFlag = Utilities.deleteDir(new File(deletionPath));
					if (!deletionFlag) {
						UpdaterPlugin.logInfo("Error deleting dir: " + deletionPath);
					}
				}
			}		
	}
	
	/**
	 * Reads contents of the RPU.properties file
	 * @throws CoreException
	 */
	public void getFileTriggerValues(String platformString) throws CoreException {
	
		if (platformString.equalsIgnoreCase("win32")) {
			/** path of workspace **/
			String targetWorkspacePath = Utilities.getWorkspaceDir().getPath();
			/** path of RPU.properties file **/
			String triggerFilePath = targetWorkspacePath + "\\" + "RPU.properties";
			// The stored target is the proxies features directory, not the workspace root. For
			// example, C:\w becomes C:\w\proxies\eclipse\features.
			targetWorkspacePath = targetWorkspacePath + "\\" + "proxies" + "\\" + "eclipse" + "\\" + "features";
			setTargetWorkspace(targetWorkspacePath);
			fileValueList = checkFileValues(triggerFilePath, targetWorkspacePath); 
			fileValueList = getFileValueList();		
			 // null means RPU.properties could not be read or created.
			 if (fileValueList == null) {
				 UpdaterPlugin.logInfo("Couldn't create properties in " + triggerFilePath);
			 } else {
				 UpdaterPlugin.logInfo("Created properties in " + triggerFilePath);
			 }
		} else {
			/** path of workspace **/
			String targetWorkspacePath = Utilities.getWorkspaceDir().getPath();
			/** path of RPU.properties file **/
			String triggerFilePath = targetWorkspacePath + "/" + "RPU.properties";
			targetWorkspacePath = targetWorkspacePath + "/" + "proxies" + "/" + "eclipse" + "/" + "features";
			setTargetWorkspace(targetWorkspacePath);
			fileValueList = checkFileValues(triggerFilePath, targetWorkspacePath); 
			fileValueList = getFileValueList();		
			 if (fileValueList == null) {
				 UpdaterPlugin.logInfo("Couldn't create properties in " + triggerFilePath);
			 }else {
				 UpdaterPlugin.logInfo("Created properties in " + triggerFilePath);
			 }
		}
	}
	/**
	 * Checks for RPU.properties file and reads the contents stored flags,
	 * if the file is not present creates properties file and stores content in a hashtable
	 * @param triggerFilePath
	 * @param targetFeaturesPath
	 * @return hashtable of the flag values, null on error
	 * @throws CoreException
	 */
	public Hashtable checkFileValues (String triggerFilePath, String targetFeaturesPath) throws CoreException {
		
		Hashtable fileCheckList = new Hashtable();
		String OSPlatform = Utilities.getOS();
		BufferedReader newBuffer = null;
							
		try {
				File triggerFile = new File(triggerFilePath);
			
				if (triggerFile.canRead()) {
					boolean bufferFlag = true;
					newBuffer = new BufferedReader(new FileReader(triggerFile));
					loop : while (bufferFlag) {
						String tempValue = newBuffer.readLine();
						if (tempValue == null) {
							bufferFlag = false;
							break loop;
						}
						String[] fileString = tempValue.split("=", 2);
	
						 // Keys are matched ignoring case. The value is everything after the first
						 // "=", and it is stored under "one" to "five". A key absent from the file
						 // leaves no entry.
						 if (fileString[0] .equalsIgnoreCase("cleanup.active")){
							 	// A matching key with no "=" raises an index error. The catch
							 	// below turns it into a null table.
							 	String stringValueFromFile = fileString[1];
								fileCheckList.put("one", stringValueFromFile);
						 } 
						 else if (fileString[0] .equalsIgnoreCase("zipAffectedProxies.active")) {
								String stringValueFromFile = fileString[1];
								/** if path length more than 256, proxies to be zipped **/
								if (OSPlatform.equals("win32")) {
									// On Windows, a stored "false" runs the long-path check now,
									// and the check's result replaces the value. On other
									// platforms the value is always "false".
									if (stringValueFromFile.equals("false")) {
										Boolean zipAffectedProxiesFlag = checkProxiesforLength(targetFeaturesPath, targetFeaturesPath);
										stringValueFromFile = zipAffectedProxiesFlag.toString();
									}
								} else {
									stringValueFromFile = "false";
								}
								fileCheckList.put("two", stringValueFromFile);
						 } 
						 else if (fileString[0].equalsIgnoreCase("initialize.active")) {
								String stringValueFromFile = fileString[1];
								fileCheckList.put("three", stringValueFromFile + "");
						 }
						 else if (fileString[0].equalsIgnoreCase("platformfile.active")) {
								String stringValueFromFile = fileString[1];
								fileCheckList.put("four", stringValueFromFile + "");
						 }
						 else if (fileString[0].equalsIgnoreCase("zipNewProxies.active")) {
								String stringValueFromFile = fileString[1];
								// This value follows the platform, not the file.
								if (OSPlatform.equals("win32")) {
									stringValueFromFile = "true";
								} else {
									stringValueFromFile = "false";
								}
								fileCheckList.put("five", stringValueFromFile + "");
						 }
						 // other lines, such as comments and blank lines, set no flag
					}
				} 
				else {
					// On a first run, "three" and "four" are put in the table as false, while the
					// file records true. Later runs therefore read true.
					Boolean zipAffectedProxiesFlag = new Boolean(false);
				    Boolean initializeFlag = new Boolean(false);
				    Boolean cleanupFlag = new Boolean(true);
				    Boolean platformFlag = new Boolean(false);
				    Boolean zipNewProxiesFlag = new Boolean(true);
				    if (OSPlatform.equals("win32")) {
				    	zipAffectedProxiesFlag = checkProxiesforLength(targetFeaturesPath, targetFeaturesPath);
				    } else {
				    	zipAffectedProxiesFlag = new Boolean(false);
				    }
					   
					PrintWriter out = new PrintWriter (new BufferedWriter(new FileWriter(new File (triggerFilePath) )));
					out.println("cleanup.active=true");
					if (zipAffectedProxiesFlag) 
						out.println("zipAffectedProxies.active=true");
					else
						out.println("zipAffectedProxies.active=false");
					out.println("initialize.active=true");
					out.println("platformfile.active=true");
					if (OSPlatform.equals("win32")) {
						out.println("zipNewProxies.active=true");
					} else {
						out.println("zipNewProxies.active=false");
					}
					fileCheckList.put("one", cleanupFlag + "");
					fileCheckList.put("two", zipAffectedProxiesFlag + "");
					fileCheckList.put("three", initializeFlag + "");
					fileCheckList.put("four", platformFlag + "");
					fileCheckList.put("five", zipNewProxiesFlag + "");
					out.flush();
					out.close();
				}	
			} catch (FileNotFoundException e) {
				UpdaterPlugin.logInfo("Error creating file properties in: " + triggerFilePath);
				fileCheckList = null;
			}
			catch (IOException e) {
				UpdaterPlugin.logInfo("Error creating properties in " + triggerFilePath);
				fileCheckList = null;
			} catch (Exception e) {
				UpdaterPlugin.logInfo("Error creating properties in " + triggerFilePath);
				fileCheckList = null;
			} finally {
				close(newBuffer);
			}
		
		return fileCheckList;
	}
	
	/**
	 * to return the value of featureInstallationURL
	 * @return
	 */
	public URL getFeatureInstallationURL() {
		return featureInstallationURL;
	}
	/** 
	 * @param installationURL
	 */
	public void setFeatureInstallationURL(
			URL installationURL) {
		featureInstallationURL = installationURL;
	}
	/** returns the value of totalFeaturesToInstall 
	 * @return int value*/
	public static int getTotalFeaturesToInstall() {
		return totalFeaturesToInstall;
	}
	/** this method takes a  parameter and assigns to a class variable 
	 * @param totalFeaturesToInstall */
	public static void setTotalFeaturesToInstall(int totalFeaturesToInstall) {
		BackupLogicUpdate.totalFeaturesToInstall = totalFeaturesToInstall;
	}
	/** returns the value of updatesCounter 
	 * @return int value*/
	public static int getUpdatesCounter() {
		return updatesCounter;
	}
	/** this method takes a  parameter and assigns to a class variable
	 * @param updatesCounter */
	public static void setUpdatesCounter(int updatesCounter) {
		BackupLogicUpdate.updatesCounter = updatesCounter;
	}
	
	/** returns the value of lastFeatureInitialise 
	 * @return boolean value*/
	public static boolean isLastFeatureInitialise() {
		return lastFeatureInitialise;
	}

	/** assign the boolean parameter to the class variable  
	 * @param lastFeatureInitialise */
	public static void setLastFeatureInitialise(boolean lastFeatureInitialise) {
		BackupLogicUpdate.lastFeatureInitialise = lastFeatureInitialise;
	}
	
	/** returns the value of fileValueList  	 **/
	public static Hashtable getFileValueList () {
		return fileValueList;
	}
	
	/** assign the Hashtable to the fileValueList 
	 * @param fileValueList */
	public static void setFileValueList(Hashtable fileValueList) {
		BackupLogicUpdate.fileValueList = fileValueList;
	}
	/** 
	 * @return boolean
	 */
	public static boolean isOverwriteLastInitialise() {
		return overwriteLastInitialise;
	}
	/** 
	 * @param overwriteLastInitialise
	 */
	public static void setOverwriteLastInitialise(boolean overwriteLastInitialise) {
		BackupLogicUpdate.overwriteLastInitialise = overwriteLastInitialise;
	}
	/** 
	 * @return string workspace path
	 */
	public static String getTargetWorkspace() {
		return targetWorkspace;
	}
	/** 
	 * @param targetWorkspace
	 */
	public static void setTargetWorkspace(String targetWorkspace) {
		BackupLogicUpdate.targetWorkspace = targetWorkspace;
	}
	
	/** 
	 * @return boolean
	 */
	public static boolean isEclipseInstallHandInitFlag() {
		return eclipseInstallHandInitFlag;
	}
	/** 
	 * @param eclipseInstallHandInitFlag
	 */
	public static void setEclipseInstallHandInitFlag(
			boolean eclipseInstallHandInitFlag) {
		BackupLogicUpdate.eclipseInstallHandInitFlag = eclipseInstallHandInitFlag;
	}
	
}
