/*
 * Static file helpers for an installer: copying, moving, deleting and cleaning files and folders,
 * listing a directory tree, and rewriting text inside a config file. Each file or folder operation
 * first checks that its source or target exists and quietly does nothing when it does not. Most
 * methods that take an InstallerProxy report an IOException through its CustomError service, with
 * label, remedy and message texts looked up by key and an error level of 96, 97 or 98. Several
 * methods make a path writable for its owner before changing it, and copies into a folder mark
 * that folder read-only afterwards unless its path contains "hf-updates".
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class CopyUtils {
	/**
	 * Does nothing when the source is missing or the destination already exists, so an existing
	 * file is never overwritten; an IOException is only printed and installerProxy is not used.
	 */
	public static void moveFile(String srcFile, String destFile,
			InstallerProxy installerProxy) {
		File srcF;
		File destF;
		try {
			srcF = new File(srcFile);
			destF = new File(destFile);
			if (srcF.exists()) {
				if(!destF.exists()){
						FileUtils.moveFile(srcF, new File(destFile));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();

		}
	}

	public static void copyFile(String srcFile, String destFile,
			InstallerProxy installerProxy) {
		// The level used if the copy fails: 98 for a source path containing "PDFgServlet", 96 for
		// any other, e.g. "lib/a.jar" gives 96.
		int errorLevel = 98;
		if (srcFile.contains("PDFgServlet")) {
			errorLevel = 98;
		} else {
			errorLevel = 96;
		}
		try {
			File srcF = new File(srcFile);
			if (srcF.exists()) {
				// FileUtils.copyFile replaces an existing destination file; a missing source is
				// skipped without any report.
				FileUtils.copyFile(srcF, new File(destFile));
			}
		} catch (IOException e) {
			// The failure is reported through the installer's CustomError service: label and
			// remedy come from installer variables, then the backup message and the exception text
			// are added at errorLevel before log() records the entry.
			CustomError customMsg = (CustomError) installerProxy
					.getService(CustomError.class);
			customMsg.setLogDescription(installerProxy
					.getValue("CopyFile.BackupFilesLabel"));
			customMsg.setRemedialText(installerProxy
					.getValue("CopyFile.BackupFilesRemedy"));
			customMsg.appendError(
					installerProxy.getValue("CopyFile.BackupFilesMessage"),
					errorLevel);
			customMsg.appendError(e.getMessage(), errorLevel);
			customMsg.log();
		}
	}

	/**
	 * A missing destination folder is first created, before the source is checked, so it
	 * appears even when there is nothing to copy.
	 */
	public static void copyFolder(String srcFolder, String destFolder,
			InstallerProxy installerProxy) {
		File input = null;
		File output = null;
		try {

			input = new File(srcFolder);

			output = new File(destFolder);
			if (!output.exists()) {
				FileUtils.forceMkdir(output);			
			}
			if (input.exists()) {
				//Setting the writable permission to the destinction dir to copy the files into that
				output.setWritable(true, true);
				// copyDirectory merges the source into the existing folder, replacing files of the
				// same name.
				FileUtils.copyDirectory(input, output);
				//Making the dest dir to read only so that no one can change
				if(!output.toString().contains("hf-updates")){
					output.setReadOnly();
				}
			}

		} catch (IOException e) {
			// The description names the source folder and the message names the destination; both
			// entries use level 96.
			CustomError customMsg = (CustomError) installerProxy
					.getService(CustomError.class);
			customMsg.setLogDescription(installerProxy
					.getValue("CopyFile.ErrorLabel") + input);
			customMsg.setRemedialText(installerProxy
					.getValue("CopyFile.ErrorRemedy"));
			customMsg.appendError(
					installerProxy.getValue("CopyFile.ErrorMessage") + output,
					96);
			customMsg.appendError(e.getMessage(),
					96);
			customMsg.log();
			e.printStackTrace();

		}
	}
	public static void moveFolderToFolder(String srcFolder, String destFolder) {
		File input = null;
		File output = null;
		try {

			input = new File(srcFolder);

			output = new File(destFolder);
			if (input.exists()) {
				// Only the source is made writable; with createDestDir true the destination is
				// created if missing and the source folder is placed inside it, e.g. moving "a/x"
				// to "b" yields "b/x". Errors are only printed.
				input.setWritable(true, true);
				FileUtils.moveDirectoryToDirectory(input, output,true);
			}

		} catch (IOException e) {
			e.printStackTrace();

		}
	}
	public static void deleteDir(String delDir, InstallerProxy installerProxy) {
		File delDirF = null;
		try {
			delDirF = new File(delDir);
			if (delDirF.exists()) {
				//Setting the writable permission to the distenction dir to delete that
				delDirF.setWritable(true, true);
				// deleteDirectory removes the whole tree; a failure is reported at level 97 with
				// the path appended to the message.
				FileUtils.deleteDirectory(delDirF);
			}
		} catch (IOException e) {
			CustomError customMsg = (CustomError) installerProxy
					.getService(CustomError.class);
			customMsg.setLogDescription(installerProxy
					.getValue("DeleteDir.ErrorLabel"));
			customMsg.setRemedialText(installerProxy
					.getValue("DeleteDir.ErrorRemedy"));
			customMsg.appendError(
					installerProxy.getValue("DeleteDir.ErrorMessage") + delDir,
					97);
			customMsg.appendError(e.getMessage(), 97);
			customMsg.log();
		}
	}
	public static void deleteFile(String delFile, InstallerProxy installerProxy) {
		File delFileF = null;
		try {
			delFileF = new File(delFile);
			if (delFileF.exists()) {
				//Setting the writable permission to the distenction dir to delete that
				delFileF.setWritable(true, true);
				// forceDelete also removes a whole tree if the path is a directory; the report
				// reuses the DeleteDir texts of deleteDir.
				FileUtils.forceDelete(delFileF);
			}
		} catch (IOException e) {
			CustomError customMsg = (CustomError) installerProxy
					.getService(CustomError.class);
			customMsg.setLogDescription(installerProxy
					.getValue("DeleteDir.ErrorLabel"));
			customMsg.setRemedialText(installerProxy
					.getValue("DeleteDir.ErrorRemedy"));
			customMsg.appendError(
					installerProxy.getValue("DeleteDir.ErrorMessage") + delFile,
					97);
			customMsg.appendError(e.getMessage(), 97);
			customMsg.log();
		}
	}
	public static void cleanUpDir(String cleanUpDir,
			InstallerProxy installerProxy) {
		File cleanUpDirF = null;
		try {
			cleanUpDirF = new File(cleanUpDir);
			if (cleanUpDirF.exists()) {
				//Setting the writable permission to the distenction dir to delete that
				cleanUpDirF.setWritable(true, true);
				// cleanDirectory removes everything inside the folder but keeps the folder itself.
				FileUtils.cleanDirectory(cleanUpDirF);
			}
		} catch (IOException e) {
			CustomError customMsg = (CustomError) installerProxy
					.getService(CustomError.class);
			customMsg.setLogDescription(installerProxy
					.getValue("CleanDir.ErrorLabel"));
			customMsg.setRemedialText(installerProxy
					.getValue("CleanDir.ErrorRemedy"));
			customMsg.appendError(
					installerProxy.getValue("CleanDir.ErrorMessage")
							+ cleanUpDir, 97);
			customMsg.appendError(e.getMessage(),
					97);
			customMsg.log();
		}
	}
	/**
	 * A failing copy is reported at level 98 for PDFgServlet files and 96 otherwise.
	 */
	public static void copyFileToFolder(String srcFile, String destDir,InstallerProxy installerProxy) {
		File srcF = null;
		File destD = null;
		int errorLevel = 98;
		if (srcFile.contains("PDFgServlet")) {
			errorLevel = 98;
		} else {
			errorLevel = 96;
		}
		try {
			srcF = new File(srcFile);
			destD = new File(destDir);
			if (srcF.exists()) {
				//Setting the writable permission to the distenction dir to copy the file into that
				destD.setWritable(true, true);
				// The copy keeps the source file name, e.g. "x/a.jar" into "d" becomes "d/a.jar".
				FileUtils.copyFileToDirectory(srcF, destD);
				//Making the dest dir to read only
				if(!destD.toString().contains("hf-updates")){
					destD.setReadOnly();
				}
			}
		} catch (IOException e) {
			CustomError customMsg = (CustomError) installerProxy
					.getService(CustomError.class);
			customMsg.setLogDescription(installerProxy
					.getValue("CopyFile.BackupFilesLabel"));
			customMsg.setRemedialText(installerProxy
					.getValue("CopyFile.BackupFilesRemedy"));
			customMsg.appendError(
					installerProxy.getValue("CopyFile.BackupFilesMessage"),
					errorLevel);
			customMsg.appendError(e.getMessage(), errorLevel);
			customMsg.log();
			e.printStackTrace();
		}
	}
	public static void moveFileToNewFilePath(String srcFile, String destFile,
			InstallerProxy installerProxy) {

		File srcFileF;
		File destFileF;
		try {
			srcFileF = new File(srcFile);
			destFileF = new File(destFile);
			if (srcFileF.exists()) {
				//Setting the writable permission to the source and distenctione file to modify those
				srcFileF.getParentFile().setWritable(true, true);
				srcFileF.setWritable(true, true);
				// FileUtils.moveFile throws when the destination already exists, which ends in the
				// report below.
				FileUtils.moveFile(srcFileF, destFileF);
			}
		} catch (IOException e) {
			CustomError customMsg = (CustomError) installerProxy
					.getService(CustomError.class);
			customMsg.setLogDescription(installerProxy
					.getValue("CopyFile.ErrorBackupLabel"));
			customMsg.setRemedialText(installerProxy
					.getValue("CopyFile.ErrorBackupRemedy"));
			int errorLevel;
			if (srcFile.contains("PDFgServlet")) {
				errorLevel = 98;
			} else {
				errorLevel = 96;
			}
			// The single message names both paths, each piece separated by a space, at level 98
			// for "PDFgServlet" sources and 96 otherwise.
			customMsg.appendError(
					installerProxy.getValue("CopyFile.ErrorBackupMessage1")
							+ " " + srcFile + " "
							+ installerProxy.getValue("CopyFile.ErrorBackupMessage2")
							+ " " + destFile, errorLevel);
			customMsg.log();
			e.printStackTrace();
		}
	}
	/**
	 * The start directory is validated first, then every entry below it is collected and sorted by
	 * path, so a folder comes before its contents, e.g. "d" before "d/a".
	 */
	public static List<File> getFileListing(File aStartingDir, FileFilter filter)
			throws FileNotFoundException {
		validateDirectory(aStartingDir);
		List<File> result = getFileListingNoSort(aStartingDir, filter);
		Collections.sort(result);
		return result;
	}
	public static List<File> getFileListing(File aStartingDir)
			throws FileNotFoundException {
		// A null filter means every entry is listed.
		return getFileListing(aStartingDir,null);
	}
	/**
	 * The filter is applied at each level, so a filter that rejects a folder also stops the
	 * descent into it.
	 */
	private static List<File> getFileListingNoSort(File aStartingDir, FileFilter filter)
			throws FileNotFoundException {
		List<File> result = new ArrayList<File>();
		File[] filesAndDirs = null;
		if(filter == null)
		{
			filesAndDirs	= aStartingDir.listFiles();
		}
		else
		{
			filesAndDirs	= aStartingDir.listFiles(filter);
		}
		// A directory that cannot be listed, or a broken link, adds nothing.
		if (filesAndDirs == null) {
			return result;
		}
		List<File> filesDirs = Arrays.asList(filesAndDirs);
		for (File file : filesDirs) {
			result.add(file); // always add, even if directory
			// Anything that is not a regular file is descended into; a non-directory just yields
			// an empty list through the null check above.
			if (!file.isFile()) {
				// must be a directory
				// recursive call!
				List<File> deeperList = getFileListingNoSort(file,filter);
				result.addAll(deeperList);
			}
		}
		return result;
	}
	/**
	 * Checks run in order: null and non-directory give IllegalArgumentException, a missing path
	 * gives FileNotFoundException, and an unreadable folder gives IllegalArgumentException.
	 */
	public static void validateDirectory(File aDirectory)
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
	/**
	 * Reads the whole file, joining lines with "\n" so a final newline is always present and
	 * "\r\n" endings become "\n", then writes back one of three versions of the text.
	 */
	public static void updateFile(String confFile, String pattern, String text,
			String searchText, boolean isInstanceName,
			String defaultInstanceName, String instanceName) {
		
		File jvmConffile = new File(confFile);
		FileReader confReader = null;
		BufferedReader confbuff = null;
		FileWriter fileWriteConf = null;
		BufferedWriter outconf = null;
		try {
			confReader = new FileReader(jvmConffile);
			confbuff = new BufferedReader(confReader);
			StringBuffer confsb = new StringBuffer();
			String line;
			while ((line = confbuff.readLine()) != null) {
				confsb.append(line + "\n");
			}
			// Opening the writer empties the file, so the full contents must already be held in
			// confsb at this point.
			fileWriteConf = new FileWriter(jvmConffile);
			outconf = new BufferedWriter(fileWriteConf);
			
			String configUpdated = confsb.toString();
			// Instance mode replaces every occurrence of defaultInstanceName only when it is
			// present and instanceName is not, e.g. "cfusion" to "inst2" turns "cfusion/lib" into
			// "inst2/lib"; otherwise the text is written back as read.
			if (isInstanceName
					&& !defaultInstanceName.equals(instanceName)) {
						if(configUpdated.contains(defaultInstanceName) && !configUpdated.contains(instanceName)){
							configUpdated = configUpdated.replace(defaultInstanceName,
								instanceName);
						}
				outconf.write(configUpdated);
			} else if (!configUpdated.contains(searchText)) {
				configUpdated = configUpdated.replace(pattern, text);
				outconf.write(configUpdated);
			} else {
				outconf.write(configUpdated);
			}
			outconf.flush();
		} catch (Exception e) {
			// Any failure, including a missing file, is only printed to standard error.
			System.err.println("Error: " + e.getMessage());
		} finally {
			try {
				if (confReader != null) confReader.close();
				if (confbuff != null) confbuff.close();
				if (fileWriteConf != null) fileWriteConf.close();
				if (outconf != null) outconf.close();
			} catch (IOException e) {
				System.err.println("Error: " + e.getMessage());
			}
		}
		
	}
	public static void main(String[] args){
	}
}
