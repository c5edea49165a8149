/*
 * Launches the converter program found at ../stubs/converter through CFPDFGService on ports from
 * 47000, and checks the states, ports, process and exceptions that launch, initialization,
 * conversion, shutdown and the idle monitor lead to. Each test keeps its service in the field
 * service, and tearDown ends whatever converter process it left, so the next test finds its ports
 * free.
 */
package coldfusion.pdf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the converter stand-in in stubs/converter through CFPDFGService.
 */
public class CFPDFGServiceTest {

    /**
     * First port scanned; settings() makes the range 47000 to 47099 inclusive.
     */
    private static final int START_PORT = 47000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CFPDFGService service;

    @After
    public void tearDown() throws InterruptedException {
        // Checks for null because a test may fail before or during launch; waitFor lets the
        // process end before the next test binds ports.
        if (service != null && service.getServiceInstanceProcess() != null) {
            service.getServiceInstanceProcess().destroy();
            service.getServiceInstanceProcess().waitFor();
        }
    }

    @Test
    public void launchStartsConverterOnFirstFreePort() throws Exception {
        try (ServerSocket taken = new ServerSocket(START_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            launch(60);
        }
        assertEquals(CFPDFGService.LAUNCH_SUCCEED, service.getPdfgServiceState());
        assertEquals(START_PORT + 1, service.getPort());
        assertTrue(service.getServiceInstanceProcess().isAlive());
    }

    @Test
    public void launchErrors() throws Exception {
        // Three launch failures, each expected with status 500: a null converter path, a folder
        // with no converter in it, and the one-port range 47000 to 47000 whose only port is held.
        assertLaunchFails(new CFPDFGService(null, settings(START_PORT, 60)), "WRONG_CONVERTER_PATH");
        assertLaunchFails(new CFPDFGService(tmp.getRoot().getPath(), settings(START_PORT, 60)), "FAILED_CREATING_PDFGPROCESS");
        try (ServerSocket taken = new ServerSocket(START_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            assertLaunchFails(new CFPDFGService(converter(), new CFPDFGServiceManagerSettings(START_PORT, START_PORT, "512", 60)),
                    "NO_PORT_AVAILABLE");
        }
    }

    @Test
    public void initializeStartsIdleMonitor() throws Exception {
        launch(60);
        service.initializeService("InitializePDF");
        assertEquals(CFPDFGService.INITIALIZE_SUCCEED, service.getPdfgServiceState());
        assertNotNull(service.getServiceMonitor());
    }

    @Test
    public void convertReportsPagesErrorsAndTimeout() throws Exception {
        launch(60);
        service.initializeService("InitializePDF");
        File page = tmp.newFile("page.html");
        try (FileWriter writer = new FileWriter(page)) {
            writer.write("<html><body>page</body></html>");
        }
        assertTrue(service.sendConversionRequest("ConvertPDF,URL:" + page.toURI(), 10000));
        // The converter answers ERROR_CODE:0 to a request naming no URL and ERROR_CODE:1 to an
        // unreadable page; these are expected as status 400 and 500.
        assertConversionFails("ConvertPDF", 400, "The request names no URL");
        assertConversionFails("ConvertPDF,URL:" + new File(tmp.getRoot(), "missing.html").toURI(), 500, "Cannot read ");
        // This socket accepts into its backlog but never answers, so the converter waits on the
        // page and the 1000 timeout runs out: the call is expected to return false, set
        // isTimeoutError and have the converter process end within 10 seconds.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            assertFalse(service.sendConversionRequest("ConvertPDF,URL:http://127.0.0.1:" + silent.getLocalPort() + "/", 1000));
        }
        assertTrue(service.isTimeoutError());
        assertTrue(service.getServiceInstanceProcess().waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    public void shutdownEndsConverter() throws Exception {
        launch(60);
        service.initializeService("InitializePDF");
        service.shutdownService();
        assertEquals(CFPDFGService.DIRTY, service.getPdfgServiceState());
        assertFalse(service.getServiceInstanceProcess().isAlive());
        // A conversion after shutdown is expected to fail with status 408 and
        // FAILED_CONNECTING_SERVICE.
        assertConversionFails("ConvertPDF,URL:file:///", 408, "FAILED_CONNECTING_SERVICE");
    }

    @Test
    public void idleInstanceIsShutDown() throws Exception {
        // With an idle timeout of 1 and no conversion sent, the monitor is expected to shut the
        // instance down after about a second; the 200 ms sleep leaves time between the process
        // ending and the state being checked.
        launch(1);
        service.initializeService("InitializePDF");
        assertTrue(service.getServiceInstanceProcess().waitFor(10, TimeUnit.SECONDS));
        Thread.sleep(200);
        assertEquals(CFPDFGService.DIRTY, service.getPdfgServiceState());
    }

    private void launch(int idleTimeout) throws PDFConversionException, IOException {
        service = new CFPDFGService(converter(), settings(START_PORT, idleTimeout));
        service.launch();
    }

    private static String converter() throws IOException {
        // Resolved against the working directory, so the tests expect to run from the 001_service
        // folder.
        return new File("../stubs/converter").getCanonicalPath();
    }

    private static CFPDFGServiceManagerSettings settings(int startPort, int idleTimeout) {
        return new CFPDFGServiceManagerSettings(startPort, startPort + 99, "512", idleTimeout);
    }

    private static void assertLaunchFails(CFPDFGService service, String message) {
        try {
            service.launch();
            fail("launched");
        } catch (PDFConversionException e) {
            assertEquals(500, e.getStatus());
            assertEquals(message, e.getMessage());
        }
    }

    private void assertConversionFails(String request, int status, String message) {
        try {
            service.sendConversionRequest(request, 10000);
            fail("converted");
        } catch (PDFConversionException e) {
            assertEquals(status, e.getStatus());
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }
}
