package com.adobe.utils;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;

/**
 * Installer action that, for each listed instance, backs up the files a hot fix will replace and
 * writes a log of what is modified, added or removed.
 */
public class Logger extends CustomCodeAction {

	public static List<File> getFileListing(File aStartingDir)
			throws FileNotFoundException {
		validateDirectory(aStartingDir);
		List<File> result = getFileListingNoSort(aStartingDir);
		Collections.sort(result);
		return result;
	}

	/**
	 * On Solaris, files under each directory that end in the excluded suffix are deleted before
	 * listing, so a plain listing also removes them from disk.
	 */
	private static List<File> getFileListingNoSort(File aStartingDir)
			throws FileNotFoundException {
		List<File> result = new ArrayList<File>();
		String osName = System.getProperty("os.name").toLowerCase();
		FileFilter filter = null;
		File[] filesAndDirs = null;
		String suffixesToExclude = installerProxy.substitute("$DO_NOT_INSTALL_FILELIST_SUFFIX$");
		if(suffixesToExclude != null && !suffixesToExclude.equals("")){
			if(osName != null && (osName.contains("sunos") || osName.contains("solaris"))){
				filter    		= FileFilterUtils.suffixFileFilter(suffixesToExclude);
				filesAndDirs	= aStartingDir.listFiles(filter);
				for(int i = 0;filesAndDirs != null && i < filesAndDirs.length ; i++ ){
					FileUtils.deleteQuietly(filesAndDirs[i]);
				}
			}
		}
		filesAndDirs	= aStartingDir.listFiles();
		// A directory that cannot be listed, or a broken link, adds nothing.
		if (filesAndDirs == null) {
			return result;
		}
		List<File> filesDirs = Arrays.asList(filesAndDirs);
		for (File file : filesDirs) {
			result.add(file); // always add, even if directory
			if (!file.isFile()) {
				// must be a directory
				// recursive call!
				List<File> deeperList = getFileListingNoSort(file);
				result.addAll(deeperList);
			}
		}
		return result;
	}
	private static void validateDirectory(File aDirectory)
			throws FileNotFoundException {
		if (aDirectory == null) {
			throw new IllegalArgumentException("Directory should not be null.");
		}
		if (!aDirectory.exists()) {
			throw new FileNotFoundException("Directory does not exist: "
					+ aDirectory);
		}
		if (!aDirectory.isDirectory()) {
			throw new IllegalArgumentException("Is not a directory: "
					+ aDirectory);
		}
		if (!aDirectory.canRead()) {
			throw new IllegalArgumentException("Directory cannot be read: "
					+ aDirectory);
		}
	}

	@Override
	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;
	}

	@Override
	public void install(InstallerProxy proxy) throws InstallException {
		Map<String, String> instMap = null;
		String osName = System.getProperty("os.name").toLowerCase();
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		// A J2EE install has a single instance: the default name mapped to the configured root.
		if (j2eeConst.equals(installerType)) {
			instMap = new HashMap<String, String>();
			instMap.put(defaultInstName, cfInstRoot);
		} else {
			String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
			instMap = InstanceList.getInst(servInstXML);
		}

		// Physical location of the files that we want to modify through hot fix.
		String distPath = installerProxy.substitute("$INSTALLER_DATA_DIR$");
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList, ",");
		while (instTokens.hasMoreTokens()) {
			String instanceName = instTokens.nextToken();
			String currentInstRoot = instMap.get(instanceName);
			// The destination locations where the hot fix installer relocated the files
			String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");
			String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");
			String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");

			String hotfixFile = installerProxy.substitute("$INSTALL_LOG_FILE$");
			// Files (Backup Dir) that we are storing the original files before
			// relocation (For Uninstall activity).
			String hotfixBackUpDirS = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
			String hotfixWebRootBackUpDirS = installerProxy.substitute("$WEBROOT_BACKUP_DIR$");
			// Updating the destination locations as per current instance
			// installation location.
			destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);
			destDocrootHotFix = destDocrootHotFix.replace(cfInstRoot, currentInstRoot);
			destLibHotFix = destLibHotFix.replace(cfInstRoot, currentInstRoot);
			hotfixBackUpDirS = hotfixBackUpDirS.replace(cfInstRoot, currentInstRoot);
			hotfixWebRootBackUpDirS = hotfixWebRootBackUpDirS.replace(cfInstRoot, currentInstRoot);
			hotfixFile = hotfixFile.replace(cfInstRoot, currentInstRoot);
			FileWriter filewrite = null;
			try {
				File hotfixBackupDirF = new File(hotfixBackUpDirS);
				// If the folder exist then cleaning up before backups the current files, This is for upgrades.
				CopyUtils.deleteDir(hotfixBackUpDirS, installerProxy);
				// Creating the parent folders which is not available.
				FileUtils.forceMkdir(hotfixBackupDirF);
				File startingDirectory = new File(distPath);
				List<File> files = getFileListing(startingDirectory);
				File hotfixLog = new File(hotfixFile);
				filewrite = new FileWriter(hotfixLog);
				for (File file : files) {
					if (file.isFile()) {
						String filePath = file.toString();
						// An "updates" path containing "CFIDE" is not mapped here and falls
						// through to the other branches.
						if (filePath.contains("updates") && !filePath.contains("CFIDE")){
							// Copying the .cfm and dir structure as is to the destine usually if user didn't change.
							// any thing for updates folder wrt default installation.
							filePath = filePath.replace(installerProxy.substitute("$UPDATES_DATA_DIR$"),
									destUpdatesHotFix);
						} else if (filePath.contains("cfusion")) {
							// Copying the jars as is to the libs folder usually if user didn't change.
							// any thing for cfusion folder wrt default installation.
							filePath = filePath.replace(installerProxy.substitute("$CFUSION_DATA_DIR$"), destLibHotFix);
						} else if(filePath.contains("wwwroot")){
							String distDataDir = installerProxy.substitute("$DOC_DATA_DIR$");
							filePath = filePath.replace(distDataDir, destDocrootHotFix);
							String wwwrootBackupPath = filePath.replace(destDocrootHotFix, hotfixWebRootBackUpDirS);
							if(!(new File(wwwrootBackupPath).exists())){
							CopyUtils.copyFile(filePath, wwwrootBackupPath, installerProxy);	
							}
							
						}
						// A path outside the instance root does not change, and that equality is
						// used to skip the backup.
						String curntBackupFilePath = filePath.replace(currentInstRoot, hotfixBackUpDirS);

						// An existing backup is never overwritten, so the first saved original
						// wins.
						if (!filePath.contentEquals(curntBackupFilePath) && !(new File(curntBackupFilePath).exists())) {
							// Backing up the exist files show that install can
							// uninstall and restrore.
							CopyUtils.copyFile(filePath, curntBackupFilePath, installerProxy);
						}
						// A file already present at the destination is logged as Modified;
						// otherwise it is logged as Added.
						if ((new File(filePath)).exists()) {
							filewrite.write("Modified:\t" + filePath + "\r\n");
						} else {
							filewrite.write("Added:\t" + filePath + "\r\n");
						}
					}
				}
				// Every file already in the updates folder is moved into the backup and logged as
				// Removed.
				File updatesDirectory = new File(destUpdatesHotFix);
				List<File> updatesFiles = getFileListing(updatesDirectory);
				for (File file : updatesFiles) {
					if (file.isFile()) {
						String filePath = file.toString();
						String curntUpdatesBackupFilePath = filePath.replace(currentInstRoot, hotfixBackUpDirS);
						if (!new File(curntUpdatesBackupFilePath).exists()) {
							// If the backup file is not their then backing up these files and deleting them completly.
							CopyUtils.moveFileToNewFilePath(filePath, curntUpdatesBackupFilePath, installerProxy);
						}
						filewrite.write("Removed:\t" + filePath + "\r\n");
					}
				}
				// Deleting the files those are not required any more.
				String filesForDelList = installerProxy.substitute("$DELETE_FILES_LIB$");
				if (osName != null && (osName.contains("sunos") || osName.contains("solaris"))) {
					filesForDelList = installerProxy.substitute("$DELETE_FILES_LIB_SOLARIS$");
				}
				StringTokenizer filesForDel = new StringTokenizer(filesForDelList, ",");
				while (filesForDel.hasMoreTokens()) {
					// List entries are appended straight to the instance root, so each entry needs
					// its own leading separator.
					String filePath = currentInstRoot + filesForDel.nextToken();
					String curntUpdatesBackupFilePath = filePath.replace(currentInstRoot, hotfixBackUpDirS);
					if (!new File(curntUpdatesBackupFilePath).exists()) {
						// If the backup file is not their then backing up these files and deleting them completly.
						CopyUtils.moveFileToNewFilePath(filePath, curntUpdatesBackupFilePath, installerProxy);
					}
					filewrite.write("Removed:\t" + filePath + "\r\n");
				}
				String webDirsForDelList = installerProxy.substitute("$DELETE_DIRS_WROOT$");
				StringTokenizer webDirsForDel = new StringTokenizer(webDirsForDelList, ",");
				while (webDirsForDel.hasMoreTokens()) {
					String filePath = currentInstRoot + webDirsForDel.nextToken();
					String curntUpdatesBackupFilePath = filePath.replace(currentInstRoot, hotfixWebRootBackUpDirS);
					// Moving the web root folders into the web root backup folder.
					CopyUtils.moveFolderToFolder(filePath, curntUpdatesBackupFilePath);
					filewrite.write("Removed:\t" + filePath + "\r\n");
				}
				// The logger file which is listing the files copied to , relocated or deleted from the destined folder
				// Useful when we want to handle uninstall or cleanup.
				filewrite.flush();
				filewrite.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new InstallException(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				throw new InstallException(e.getMessage());
			} finally {
				IOUtils.closeQuietly(filewrite);
			}

		}

	}

	@Override
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
	}

}
