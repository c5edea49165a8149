/*
 * Applies update data to each server instance named in the installer's instance list, and reverses
 * it on uninstall. Both install and uninstall first resolve instance names to instance root
 * directories: either a single default entry, or the map read from the server instance XML. Every
 * installer path template is then moved from the default instance root onto the current instance's
 * root by string replacement. Install deletes stale web-root and lib entries, copies updates,
 * web-root and lib data, relocates the bundled jetty folder and backs up the updates file.
 * Uninstall removes added lib files, cleans the updates directory, then copies backed-up web-root
 * and lib files back into place.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class InstallData extends CustomCodeAction
{
    /**
     * Field initializers read installer variables once, when the action object is built, through
     * the inherited proxy field. The OS name is lower-cased so that the later contains checks for
     * "sunos" and "solaris" match whatever the case of the property.
     */
    String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
    String isSolarisExceptional = installerProxy.substitute("$SOLARIS_EXCEPTIONAL$");
    String osName = System.getProperty("os.name").toLowerCase ();
    
    public String getInstallStatusMessage()
    { 
        return null;
    } 

    public String getUninstallStatusMessage()
    { 
        return null;
    } 

    /**
     * Each instance is processed completely before the next one starts. An exception from a step
     * outside a try block leaves the method and skips the remaining instances.
     */
    public void install(InstallerProxy installerProxy) throws InstallException
    {
        Map<String, String> instMap = null;
        String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
        String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
        String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
        String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
        String updatesDirName = installerProxy.substitute("$UPDATES_DIR_NAME$");
        
        // The J2EE installer type has a single instance, so the map holds only the default
        // instance name mapped to the default instance root. Other types take names and roots from
        // the server instance XML.
        if ( j2eeConst.equals(installerType)) {
            instMap = new HashMap<String, String>();
            instMap.put(defaultInstName, cfInstRoot);
        } else {
            instMap = InstanceList.getInst(servInstXML);
        }
        String srcUpdatesDataDir = installerProxy.substitute("$UPDATES_DATA_DIR$");
        String srcDocDataDir = installerProxy.substitute("$DOC_DATA_DIR$");
        String srcCfusionDataDir = installerProxy.substitute("$CFUSION_DATA_DIR$");
        String srcUpdatesFile = installerProxy.substitute("$SRC_UPDATES_FILE$");
        String toolsJarPath = System.getProperty("java.home")+"/../lib/tools.jar";
        
        String instList = installerProxy.substitute("$INSTANCE_LIST$");
        // Instance names are comma separated, and StringTokenizer drops empty tokens, so "a,,b"
        // yields a and b. An empty list skips the loop entirely.
        StringTokenizer instTokens = new StringTokenizer(instList,",");
        while (instTokens.hasMoreTokens()) { 
            String instanceName = instTokens.nextToken();
            String currentInstRoot = instMap.get(instanceName);
            
            String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");
            // Path variables resolve against the default instance root, and replacing that root
            // moves them onto the current one. For example, cfInstRoot /srv/a, currentInstRoot
            // /srv/b and template /srv/a/upd give /srv/b/upd. String.replace swaps every
            // occurrence, not only a leading one.
            destUpdatesHotFix =  destUpdatesHotFix.replace(cfInstRoot,currentInstRoot);
            
            String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");
            String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
            String destUpdatesFile = installerProxy.substitute("$DEST_UPDATES_FILE$");
            String destUpdatesDir = installerProxy.substitute("$INSTALL_UPDATES_DIR$");
            String installBackUpDir = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
            
            String filesForDelList = installerProxy.substitute("$DELETE_FILES_LIB$");
            // On SunOS or Solaris, a separate list of lib files to delete replaces the default
            // list.
            if (osName != null && (osName.contains("sunos")||osName.contains("solaris"))) {
                filesForDelList = installerProxy.substitute("$DELETE_FILES_LIB_SOLARIS$");
            }
            // The tokenizer is built here but consumed only after the lib data has been copied, so
            // the deletions also remove copied files that carry those names.
            StringTokenizer filesForDel = new StringTokenizer(filesForDelList,",");

            String webRootfilesForDelList = installerProxy.substitute("$DELETE_DIRS_WROOT$");
            StringTokenizer webRootfilesForDel = new StringTokenizer(webRootfilesForDelList,",");
            while (webRootfilesForDel.hasMoreElements()) {
                String dir = webRootfilesForDel.nextToken();
                // Each token is appended to the rebased doc root with no separator added, so
                // entries need their own leading slash. These directories are removed before the
                // web-root data is copied in.
                CopyUtils.deleteDir(destDocrootHotFix.replace(cfInstRoot,currentInstRoot)+dir, installerProxy);
               
            }

            // Delete folder when updatelevel is <  update 3
            String installedUpdLevel = installerProxy.substitute("$INSTALLED_UPDATE_LEVEL$");
            // The level must parse as an integer, or parseInt throws NumberFormatException. For
            // example, level 2 removes WEB-INF/cfclasses, while level 3 or higher keeps it.
            if(Integer.parseInt(installedUpdLevel) < 3){
                String dirForDelete = "/WEB-INF/cfclasses";
                CopyUtils.deleteDir(destDocrootHotFix.replace(cfInstRoot,currentInstRoot)+dirForDelete, installerProxy);
            }
            
            //Copy updates and webroot data
            CopyUtils.copyFolder(srcUpdatesDataDir,destUpdatesHotFix, installerProxy);
            CopyUtils.copyFolder(srcDocDataDir,destDocrootHotFix.replace(cfInstRoot,currentInstRoot), installerProxy);
            
            //Move the new jetty to wherever jetty is installed
            String cfRoot = destLibHotFix.replace(cfInstRoot,currentInstRoot);
            // Rebased backup directory; its parent is also where the jetty folder goes when no
            // existing installation is found.
            installBackUpDir = installBackUpDir.replace(cfInstRoot,currentInstRoot);
            String jettyFolderNameWinMac = "ColdFusionAdd-onServices";
            String jettyFolderNameUnix = "coldfusionaddonservices";
            String jeeOrStandaloneMacPath = installerProxy.substitute("$PROGRAMS_DIR$")+"/"+jettyFolderNameWinMac;
            String jeeOrStandaloneWinPath = installerProxy.substitute("$SYSTEM_DRIVE_ROOT$")+"/"+jettyFolderNameWinMac;
            String defaultLnxPath = "/opt/"+jettyFolderNameUnix;
            // installBackUpDir plus "/../" resolves to the backup directory's parent.
            String jettyNotInstalledPaths = installBackUpDir+"/../";
            
            // Locations are tried in order by looking for an existing webapps/PDFgServlet entry,
            // and the first match wins: the instance's lib jetty folder, then the add-on services
            // folder under the programs directory, then under the system drive root, then under
            // /opt. For the last three, the source jetty folder is first moved to a sibling with
            // the target folder name, and that folder is then moved into the target's parent.
            try {
               if(new File(cfRoot+"/jetty/webapps/PDFgServlet").exists()){
                    CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/jetty", cfRoot);
                } else if(new File(jeeOrStandaloneMacPath+"/webapps/PDFgServlet").exists()){
                    CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/jetty",srcCfusionDataDir+"/../"+jettyFolderNameWinMac);
                    CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/../"+jettyFolderNameWinMac, installerProxy.substitute("$PROGRAMS_DIR$"));
                } else if( new File(jeeOrStandaloneWinPath+"/webapps/PDFgServlet").exists()){
                    CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/jetty",srcCfusionDataDir+"/../"+jettyFolderNameWinMac);
                    CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/../"+jettyFolderNameWinMac, installerProxy.substitute("$SYSTEM_DRIVE_ROOT$"));
                } else if( new File(defaultLnxPath+"/webapps/PDFgServlet").exists()){
                    CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/jetty",srcCfusionDataDir+"/../"+jettyFolderNameUnix);
                    CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/../"+jettyFolderNameUnix, "/opt/");
                } else {
                    // No existing installation was detected, so the jetty folder goes to the
                    // backup directory's parent.
                    CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/jetty",jettyNotInstalledPaths);                    
                }
            } catch(Exception e){
                // Any exception during the checks or moves falls back to the same target as the
                // final else branch. An exception from this move itself is not caught and leaves
                // install.
                CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/jetty",jettyNotInstalledPaths); 
            }
            
            //Copying cfusion data to lib
            try {
                // Runs after the jetty step, which used the same source directory. Failures here
                // are ignored so that the lib deletions and updates file steps still run.
                CopyUtils.copyFolder(srcCfusionDataDir, destLibHotFix.replace(cfInstRoot, currentInstRoot), installerProxy);
            } catch(Exception e){}
            
            //Delete files from lib
            while (filesForDel.hasMoreElements()) {
                String file = filesForDel.nextToken() ;
                // Names are appended to the rebased lib path directly, in the same way as the
                // web-root entries.
                CopyUtils.deleteFile(destLibHotFix.replace(cfInstRoot,currentInstRoot)+file, installerProxy);
            }
            
            destUpdatesFile = destUpdatesFile.replace(cfInstRoot,currentInstRoot);
            
            //for MAC: Copying tools.jar to /lib dir
            if(System.getProperty("os.name").contains("Mac")) {
                // tools.jar is taken from the lib directory beside the running java.home. This
                // check reads the raw os.name, so it is case-sensitive, unlike the lower-cased
                // field.
                CopyUtils.copyFileToFolder(toolsJarPath,currentInstRoot+"/lib",installerProxy);
            }
            
            // An updates file already present at the destination is kept; only a missing one is
            // copied from the installer source, and errors are ignored.
            if (!new File(destUpdatesFile).exists()) {
                try {
                    CopyUtils.copyFileToFolder(srcUpdatesFile, destUpdatesDir.replace(cfInstRoot,currentInstRoot), installerProxy); 
                }catch(Exception e){}
            }
            
            File updatesFile = new File(destUpdatesFile);
            // Grants write permission to all users, not only the owner. The boolean result is not
            // checked, and a missing file simply yields false.
            updatesFile.setWritable(true,false);
            
            try {
                // Backs up the instance's updates file into the updates subfolder of the rebased
                // backup directory; copy errors are ignored.
                CopyUtils.copyFileToFolder(destUpdatesFile, installBackUpDir+"/"+updatesDirName, installerProxy);
            }catch(Exception e){}
            
        }    
        
        
    }

    /**
     * Undoes install for each listed instance in this order: delete added lib files, clean the
     * updates directory, restore web-root files from their backup, then copy every backed-up file
     * back to its live path.
     */
    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException

    {  
        Map<String, String> instMap = null;
        // Path segment that marks files as backups. Removing it from a backup file's path gives
        // the path the file is restored to.
        String backupDirRelPathFromInstRoot = installerProxy.substitute("$BACKUP_REL_PATH$");
        String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
        String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
        String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
        String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
        String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
        
        // Same instance lookup as in install: a single default entry for the J2EE type, otherwise
        // the server instance XML.
        if ( j2eeConst.equals(installerType)) {
            instMap = new HashMap<String, String>();
            instMap.put(defaultInstName, cfInstRoot);
        } else {
            instMap = InstanceList.getInst(servInstXML);
        }
        
        String instList = installerProxy.substitute("$INSTANCE_LIST$");
        StringTokenizer instTokens = new StringTokenizer(instList,",");
        while (instTokens.hasMoreTokens()) { 
            
            String instanceName = instTokens.nextToken();
            String currentInstRoot = instMap.get(instanceName);
            
            String destwebRootBackupDir = installerProxy.substitute("$WEBROOT_BACKUP_DIR$");
            String destBackupHotFix = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
            String docrootHotFix = installerProxy.substitute("$DOC_ROOT$");
            String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");
            
            // All four templates are moved from the default instance root to this instance's root,
            // as in install.
            destwebRootBackupDir = destwebRootBackupDir.replace(cfInstRoot,currentInstRoot);
            destBackupHotFix = destBackupHotFix.replace(cfInstRoot,currentInstRoot);
            docrootHotFix = docrootHotFix.replace(cfInstRoot,currentInstRoot);
            destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot,currentInstRoot);
            
            //Delete files from lib
            String filesForDelList = installerProxy.substitute("$UNINSTALL_ADDED_FILES_LIB$");
            StringTokenizer filesForDel = new StringTokenizer(filesForDelList,",");
            while (filesForDel.hasMoreElements()) {
                String file = filesForDel.nextToken();
                // Each name is appended to the rebased lib path with no separator added.
                CopyUtils.deleteFile(destLibHotFix.replace(cfInstRoot,currentInstRoot)+file, installerProxy);
            }

            // To avoid deletion of hf1100-0000000.jar on solaris
            String iaTempdir= installerProxy.substitute("$INSTALLER_TEMP_DIR$"); 
            // The jar is saved to the installer temp directory before the updates directory is
            // cleaned. This happens only when SOLARIS_EXCEPTIONAL is exactly "true" and the OS is
            // SunOS or Solaris. An IOException, for example for a missing jar, is ignored.
            if(isSolarisExceptional.equals("true") && osName != null && (osName.contains("sunos")||osName.contains("solaris"))){
               try {
                       FileUtils.copyFileToDirectory(new File(destUpdatesHotFix+"/"+"hf1100-0000000.jar"), new File(iaTempdir));
               }catch(IOException e){}                    
            } 
            
            //Removing hotfix
            CopyUtils.cleanUpDir(destUpdatesHotFix, installerProxy);
            
            // Copies the saved jar back. This must stay after cleanUpDir, or the cleanup would
            // remove the restored jar again.
            if(isSolarisExceptional.equals("true") && osName != null && (osName.contains("sunos")||osName.contains("solaris"))){ 
               try {
                     FileUtils.copyFileToDirectory(new File(iaTempdir+"/"+"hf1100-0000000.jar"), new File(destUpdatesHotFix));
               }catch(IOException e){}                   
            }
            
            //Replacing files from webRootBackupDir
            CopyUtils.copyFolder(destwebRootBackupDir, docrootHotFix, installerProxy);
            
            // Root of the backup tree whose files are copied back to their live locations.
            File destBackupHotFixF = new File(destBackupHotFix);
            
            try{
                // filter stays null except on SunOS or Solaris. There it excludes names ending
                // with the first list string and names equal to the second. Each substituted value
                // is used as one suffix or name, not split on commas.
                FileFilter filter = null;
                if (osName != null && (osName.contains("sunos")||osName.contains("solaris"))) {
                    String filesToExclude1 = installerProxy.substitute("$DO_NOT_UNINSTALL_FILELIST_1$") ;
                    String filesToExclude2 = installerProxy.substitute("$DO_NOT_UNINSTALL_FILELIST_2$") ;
                    IOFileFilter excludefiles1 = FileFilterUtils.suffixFileFilter(filesToExclude1);
                    IOFileFilter excludefiles2 = FileFilterUtils.nameFileFilter(filesToExclude2);
                    IOFileFilter excludefiles = FileFilterUtils.orFileFilter(excludefiles1,excludefiles2);
                    filter =  FileFilterUtils.notFileFilter(excludefiles);
                }
                // A FileNotFoundException from the listing is caught below. It skips restoring for
                // this instance only, and the loop moves on to the next instance.
                List<File> files = CopyUtils.getFileListing(destBackupHotFixF, filter);
                                                    
                for(File file: files){
                   if (file.isFile()){
                        String filePath = file.toString(); 
                        try {
                           // The live path is the backup path with the backup segment removed, so
                           // /srv/b/bak/lib/x.jar with segment /bak becomes /srv/b/lib/x.jar.
                           // Errors are ignored per file, so one failure does not stop the rest.
                           CopyUtils.copyFile(filePath,filePath.replace(backupDirRelPathFromInstRoot,""), installerProxy);
                        }catch(Exception e){}
                     }
                }
            }catch(FileNotFoundException e) {
        }         
        
        }            
      
    }

    
}
