/*
 * Builds, in a temporary folder, two server instances named cfusion and inst2 with old library and
 * web files, a hot fix data folder, a servers.xml listing both and the installer variables the
 * actions read, then runs actions through ActionRunner and checks the files, commands.log lines,
 * service state and variables they leave. A service is represented by a folder under the
 * SC_SERVICES path holding a path file and a state file. Text written to IASys.err is captured in
 * errors for the checks.
 */
package com.adobe.ia.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.Executes;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.IASys;
import com.zerog.ia.api.pub.InstallerProxy;

import installer.ActionRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the actions as the installer does, on two server instances and a hot fix's data folder.
 */
public class HotFixTest
{
    /**
     * Fully named action classes, given to run() after an install: or uninstall: prefix.
     */
    private static final String START_STOP = "com.adobe.ia.action.ServersStartStopAction";
    private static final String START = "com.adobe.ia.action.StartServersAction";
    private static final String INSTALL_DATA = "com.adobe.ia.action.InstallData";
    private static final String LOGGER = "com.adobe.utils.Logger";
    /**
     * Name of the service the tests create; it begins with the COLDFUSION_VERSION value Test 1.
     */
    private static final String SERVICE = "Test 1 Application Server";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File base;
    /**
     * The SC_SERVICES environment variable must be set: without it new File(null) throws
     * NullPointerException and every test fails at construction.
     */
    private File services = new File(System.getenv("SC_SERVICES"));
    private InstallerProxy proxy = new InstallerProxy();
    private ByteArrayOutputStream errors = new ByteArrayOutputStream();

    @Before
    public void setUp() throws IOException
    {
        base = tmp.getRoot();
        String servers = "<servers>";
        for (String inst : new String[] {"cfusion", "inst2"}) {
            for (String script : new String[] {"coldfusion", "coldfusion_hf"}) {
                // Each script appends its own name and first argument to commands.log in the
                // instance root, so running bin/coldfusion_hf stop adds the line coldfusion_hf
                // stop.
                write(root(inst), "bin/" + script, "#!/bin/sh\necho \"$(basename \"$0\") $1\" >> \"$(dirname \"$0\")/../commands.log\"\n")
                        .setExecutable(true);
            }
            write(root(inst), "lib/a.jar", "old");
            write(root(inst), "lib/old.jar", "old");
            write(root(inst), "lib/updates/chf0.jar", "old");
            write(root(inst), "wwwroot/CFIDE/index.cfm", "old");
            write(root(inst), "wwwroot/CFIDE/old/gone.cfm", "old");
            write(root(inst), "wwwroot/WEB-INF/cfclasses/gone.class", "old");
            new File(root(inst), "hf-updates").mkdirs();
            // Uses the server, name and directory layout that InstanceList.getInst reads.
            servers += "<server><name>" + inst + "</name><directory>" + root(inst) + "</directory></server>";
        }
        write(base, "servers.xml", servers + "</servers>");
        // By the variables below, updates goes to lib/updates, wwwroot to the instance's wwwroot
        // and cfusion to the instance root.
        write(base, "data/updates/chf1.jar", "new");
        write(base, "data/wwwroot/CFIDE/index.cfm", "new");
        write(base, "data/cfusion/lib/a.jar", "new");
        write(base, "data/cfusion/lib/new.jar", "new");
        write(base, "data/cfusion/jetty/jetty.xml", "jetty");
        write(base, "hf-updates.xml", "<updates/>");
        // Name and value pairs; values may hold $NAME$ references that InstallerProxy.substitute
        // expands recursively, so DEST_UPDATES_FILE becomes $INSTALL_UPDATES_DIR$/hf-updates.xml
        // and then the cfusion root plus /hf-updates/hf-updates.xml.
        String[] variables = {
            "SERVER_INST_XML", base + "/servers.xml", "INSTALLER_TYPE_1", "standalone", "J2EE_CONST", "j2ee",
            "IS_WINDOWS", "false", "COLDFUSION_VERSION", "Test 1", "CF_DEF_INST_NAME", "cfusion",
            "CF_INSTANCE_ROOT", root("cfusion").toString(), "INSTANCE_LIST", "cfusion,inst2",
            "STARTSTOP_SERVER_LIST", "cfusion,inst2", "INSTALLED_UPDATE_LEVEL", "2",
            "INSTALLER_DATA_DIR", base + "/data", "UPDATES_DATA_DIR", "$INSTALLER_DATA_DIR$/updates",
            "DOC_DATA_DIR", "$INSTALLER_DATA_DIR$/wwwroot", "CFUSION_DATA_DIR", "$INSTALLER_DATA_DIR$/cfusion",
            "SRC_UPDATES_FILE", base + "/hf-updates.xml", "UPDATES_HOTFIX", "$CF_INSTANCE_ROOT$/lib/updates",
            "DOC_ROOT", "$CF_INSTANCE_ROOT$/wwwroot", "LIB_HOTFIX", "$CF_INSTANCE_ROOT$",
            "INSTALL_UPDATES_DIR", "$CF_INSTANCE_ROOT$/hf-updates", "DEST_UPDATES_FILE", "$INSTALL_UPDATES_DIR$/hf-updates.xml",
            "UPDATES_DIR_NAME", "hf-updates", "USER_MAGIC_FOLDER_5", "$INSTALL_UPDATES_DIR$/backup",
            "BACKUP_REL_PATH", "/hf-updates/backup", "WEBROOT_BACKUP_DIR", "$INSTALL_UPDATES_DIR$/wwwroot-backup",
            "INSTALL_LOG_FILE", "$INSTALL_UPDATES_DIR$/install.log", "DELETE_FILES_LIB", "/lib/old.jar",
            "UNINSTALL_ADDED_FILES_LIB", "/lib/new.jar", "DELETE_DIRS_WROOT", "/CFIDE/old"};
        // Steps by two: even entries are names, odd entries their values.
        for (int i = 0; i < variables.length; i += 2) {
            proxy.setVariable(variables[i], variables[i + 1]);
        }
        // Clears services left by an earlier test; FileUtils.deleteDirectory does nothing when the
        // folder is missing.
        FileUtils.deleteDirectory(services);
        // IASys.err is static, so it is pointed at errors here and put back in tearDown, keeping
        // later tests out of this buffer.
        IASys.err = new PrintStream(errors, true);
    }

    @After
    public void tearDown()
    {
        IASys.err = System.err;
    }

    @Test
    public void stopUninstallStopsRunningServiceThenEveryServer() throws Exception
    {
        proxy.setVariable("IS_WINDOWS", "true");
        service(SERVICE, "RUNNING");
        run("uninstall:" + START_STOP);
        // Stopping is expected to stop the running service, record true for cfusion, whose root
        // holds the service's executable, false for inst2, and still run each instance's
        // coldfusion stop script.
        assertEquals("STOPPED", read(services, SERVICE + "/state").trim());
        assertEquals("true", proxy.getVariable("$cfusionPRE_INST_TIME_SVC_RUNNING$"));
        assertEquals("false", proxy.getVariable("$inst2PRE_INST_TIME_SVC_RUNNING$"));
        assertEquals("coldfusion stop\n", read(root("cfusion"), "commands.log"));
        assertEquals("coldfusion stop\n", read(root("inst2"), "commands.log"));
    }

    @Test
    public void startStopInstallSplitsOffFirstServer() throws Exception
    {
        proxy.setVariable("IS_WINDOWS", "true");
        service(SERVICE, "RUNNING");
        // Each install run takes the first name off STARTSTOP_SERVER_LIST: cfusion,inst2 gives
        // cfusion with inst2 left, then inst2 with an empty list. IS_STARTSTOP_MORE_SERVERS is
        // compared with a Boolean, not a string.
        run("install:" + START_STOP);
        assertEquals("cfusion", proxy.getVariable("$STARTSTOP_SERVER_NAME$"));
        assertEquals(root("cfusion").toString(), proxy.getVariable("$STARTSTOP_SERVER_ROOT$"));
        assertEquals("inst2", proxy.getVariable("$STARTSTOP_SERVER_LIST$"));
        assertEquals(true, proxy.getVariable("$IS_STARTSTOP_MORE_SERVERS$"));
        assertEquals("true", proxy.getVariable("$cfusionPRE_INST_TIME_SVC_RUNNING$"));
        run("install:" + START_STOP);
        assertEquals("inst2", proxy.getVariable("$STARTSTOP_SERVER_NAME$"));
        assertEquals("", proxy.getVariable("$STARTSTOP_SERVER_LIST$"));
        assertEquals(false, proxy.getVariable("$IS_STARTSTOP_MORE_SERVERS$"));
        assertEquals("false", proxy.getVariable("$inst2PRE_INST_TIME_SVC_RUNNING$"));
    }

    @Test
    public void startServersUsesServiceThatRanBeforeElseScript() throws Exception
    {
        proxy.setVariable("IS_WINDOWS", "true");
        service(SERVICE, "RUNNING");
        // Starting is expected to bring cfusion back through its service, so its log has no start
        // line, and inst2, which had no running service, through its coldfusion start script.
        run("uninstall:" + START_STOP, "install:" + START);
        assertEquals("RUNNING", read(services, SERVICE + "/state").trim());
        assertEquals("coldfusion stop\n", read(root("cfusion"), "commands.log"));
        assertEquals("coldfusion stop\ncoldfusion start\n", read(root("inst2"), "commands.log"));
    }

    @Test
    public void silentModeUsesHotFixScriptUnlessCommandInstall() throws Exception
    {
        // Only cfusion is listed. In silent mode with COMMAND_INSTALL false, stop and start are
        // expected through coldfusion_hf; with COMMAND_INSTALL true the start uses coldfusion,
        // giving the three lines checked below.
        proxy.setVariable("STARTSTOP_SERVER_LIST", "cfusion");
        proxy.setVariable("INSTALLER_UI", "SILENT");
        proxy.setVariable("COMMAND_INSTALL", "false");
        run("uninstall:" + START_STOP, "uninstall:" + START);
        proxy.setVariable("COMMAND_INSTALL", "true");
        run("install:" + START);
        assertEquals("coldfusion_hf stop\ncoldfusion_hf start\ncoldfusion start\n", read(root("cfusion"), "commands.log"));
    }

    @Test
    public void loggerBacksUpReplacedFilesAndLogsChanges() throws Exception
    {
        // A broken symbolic link in the update data; the expected log has no line for gone.jar.
        Files.createSymbolicLink(new File(base, "data/updates/gone.jar").toPath(), Paths.get("missing"));
        run("install:" + LOGGER);
        for (String inst : new String[] {"cfusion", "inst2"}) {
            File root = root(inst);
            // Replaced files are expected in backup under their path from the instance root,
            // index.cfm also in wwwroot-backup; chf0.jar is moved, not copied.
            assertEquals("old", read(root, "hf-updates/backup/lib/a.jar"));
            assertEquals("old", read(root, "hf-updates/wwwroot-backup/CFIDE/index.cfm"));
            assertEquals("old", read(root, "hf-updates/backup/wwwroot/CFIDE/index.cfm"));
            assertEquals("old", read(root, "hf-updates/backup/lib/updates/chf0.jar"));
            assertFalse(new File(root, "lib/updates/chf0.jar").exists());
            // Lines end in \r\n: Added and Modified entries sorted by path, then the removed
            // update jar, then the DELETE_FILES_LIB and DELETE_DIRS_WROOT entries.
            assertEquals(Arrays.asList("Added:\t" + root + "/jetty/jetty.xml", "Modified:\t" + root + "/lib/a.jar",
                    "Added:\t" + root + "/lib/new.jar", "Added:\t" + root + "/lib/updates/chf1.jar",
                    "Modified:\t" + root + "/wwwroot/CFIDE/index.cfm", "Removed:\t" + root + "/lib/updates/chf0.jar",
                    "Removed:\t" + root + "/lib/old.jar", "Removed:\t" + root + "/CFIDE/old"),
                    Arrays.asList(read(root, "hf-updates/install.log").split("\r\n")));
        }
    }

    @Test
    public void loggerFailsWhenInstanceHasNoUpdatesFolder() throws Exception
    {
        // Without cfusion's lib/updates the logger is expected to throw InstallException after it
        // has written cfusion's first Added line.
        FileUtils.deleteDirectory(new File(root("cfusion"), "lib/updates"));
        try {
            run("install:" + LOGGER);
            fail();
        } catch (InstallException e) {
            assertTrue(read(root("cfusion"), "hf-updates/install.log").startsWith("Added:\t" + root("cfusion") + "/jetty/jetty.xml"));
        }
    }

    @Test(timeout = 10000)
    public void execReadsOutputLargerThanPipe()
    {
        // seq 100000 writes 488895 digits and 100000 newlines, 588895 characters, more than a pipe
        // buffer holds; the expected length is the output without its line breaks, and the timeout
        // fails the test instead of hanging.
        assertEquals(588895 - 100000, Executes.exec("seq 100000", true).length());
    }

    @Test
    public void installDataCopiesHotFixIntoEachInstance() throws Exception
    {
        // cfusion lacks lib/updates and already has a backup folder; both instances are still
        // expected to get the new files and hf-updates.xml in hf-updates and in backup/hf-updates.
        FileUtils.deleteDirectory(new File(root("cfusion"), "lib/updates"));
        new File(root("cfusion"), "hf-updates/backup").mkdirs();
        run("install:" + INSTALL_DATA);
        for (String inst : new String[] {"cfusion", "inst2"}) {
            File root = root(inst);
            assertEquals("new", read(root, "lib/updates/chf1.jar"));
            assertEquals("new", read(root, "lib/a.jar"));
            assertEquals("new", read(root, "lib/new.jar"));
            assertEquals("new", read(root, "wwwroot/CFIDE/index.cfm"));
            assertFalse(new File(root, "lib/old.jar").exists());
            assertFalse(new File(root, "wwwroot/CFIDE/old").exists());
            assertFalse(new File(root, "wwwroot/WEB-INF/cfclasses").exists());
            assertEquals("<updates/>", read(root, "hf-updates/hf-updates.xml"));
            assertEquals("<updates/>", read(root, "hf-updates/backup/hf-updates/hf-updates.xml"));
        }
        assertEquals("jetty", read(root("cfusion"), "hf-updates/jetty/jetty.xml"));
        // Nothing may reach IASys.err during a normal copy.
        assertEquals("", errors.toString());
    }

    @Test
    public void installDataUninstallRestoresBackup() throws Exception
    {
        run("install:" + LOGGER, "install:" + INSTALL_DATA);
        // A broken link in the backup; the restored lib/updates is expected to hold only chf0.jar.
        Files.createSymbolicLink(new File(root("cfusion"), "hf-updates/backup/lib/gone.jar").toPath(), Paths.get("missing"));
        run("uninstall:" + INSTALL_DATA);
        for (String inst : new String[] {"cfusion", "inst2"}) {
            File root = root(inst);
            assertEquals("old", read(root, "lib/a.jar"));
            assertEquals("old", read(root, "lib/old.jar"));
            assertFalse(new File(root, "lib/new.jar").exists());
            assertEquals(Arrays.asList("chf0.jar"), Arrays.asList(new File(root, "lib/updates").list()));
            assertEquals("old", read(root, "wwwroot/CFIDE/index.cfm"));
        }
    }

    @Test
    public void uninstallWithoutBackupLeavesInstanceAlone() throws Exception
    {
        // Without a Logger run there is no backup, and uninstall is expected to leave the old
        // files.
        run("uninstall:" + INSTALL_DATA);
        assertEquals("old", read(root("cfusion"), "lib/a.jar"));
        assertEquals("old", read(root("cfusion"), "wwwroot/CFIDE/index.cfm"));
    }

    @Test
    public void failedCopyIsReportedAndInstallGoesOn() throws Exception
    {
        FileUtils.deleteDirectory(new File(root("cfusion"), "lib"));
        // A plain file at lib makes copies into cfusion's lib/updates fail.
        write(root("cfusion"), "lib", "not a folder");
        run("install:" + INSTALL_DATA);
        // getValue gives its key, so the error text is CopyFile.ErrorMessage followed by the path;
        // inst2 is expected to get its files anyway.
        assertTrue(errors.toString().contains("CopyFile.ErrorMessage" + root("cfusion") + "/lib/updates"));
        assertEquals("new", read(root("inst2"), "lib/updates/chf1.jar"));
    }

    @Test
    public void updateFileAppliesPatternOnceAndSwapsInstanceName() throws Exception
    {
        File conf = write(base, "jvm.config", "java.args=-Xmx512m\r\n");
        // Run twice: the first call turns -Xmx512m into -Xmx512m -Dhf=1, the second finds -Dhf=1
        // already there and the line stays; the \r\n ending is expected back as \n.
        for (int i = 0; i < 2; i++) {
            CopyUtils.updateFile(conf.getPath(), "-Xmx512m", "-Xmx512m -Dhf=1", "-Dhf=1", false, "cfusion", "cfusion");
            assertEquals("java.args=-Xmx512m -Dhf=1\n", read(base, "jvm.config"));
        }
        write(base, "jvm.config", "home=/servers/cfusion\n");
        // With the flag true and instance names cfusion and inst2, the line is expected to get
        // inst2 in place of cfusion while home stays as it is.
        CopyUtils.updateFile(conf.getPath(), "home", "x", "y", true, "cfusion", "inst2");
        assertEquals("home=/servers/inst2\n", read(base, "jvm.config"));
    }

    private void run(String... steps) throws Exception
    {
        // Runs the steps in order on the one proxy, so variables a step sets are seen by the next.
        ActionRunner.run(proxy, steps);
    }

    private File root(String inst)
    {
        return new File(base, "servers/" + inst);
    }

    private void service(String name, String state) throws IOException
    {
        write(services, name + "/path", root("cfusion") + "/bin/coldfusion.exe");
        write(services, name + "/state", state);
    }

    private static File write(File dir, String path, String text) throws IOException
    {
        File file = new File(dir, path);
        // FileUtils.writeStringToFile creates missing parent folders, so nested paths need no
        // mkdirs.
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    private static String read(File dir, String path) throws IOException
    {
        return FileUtils.readFileToString(new File(dir, path), StandardCharsets.UTF_8);
    }
}
