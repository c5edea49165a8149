package coldfusion.pdf.service;

import java.util.Timer;
import java.util.TimerTask;

/***
 * Shuts an initialized PDF Service instance down once it has been idle for the timeout. Every
 * second it counts the idle time up, or starts it again from zero while a conversion runs or
 * after one has run; it stops once the instance is DIRTY.
 */
final class CFPDFGServiceMonitor {

    /**
     * A daemon thread, so a pending monitor never keeps the JVM alive.
     */
    private final Timer timer = new Timer("PDFG Service Monitor", true);

    CFPDFGServiceMonitor(final CFPDFGService service, final int idleTimeout) {
        timer.schedule(new TimerTask() {
            public void run() {
                if (service.getPdfgServiceState() == CFPDFGService.DIRTY) {
                    timer.cancel();
                } else if (service.getCurrentConversionData() != null || service.getConversionCount() > 0) {
                    service.clearConversionCount();
                    service.setIdleTimeCounter(0);
                } else {
                    service.setIdleTimeCounter(service.getIdleTimeCounter() + 1);
                    // With idleTimeout 1 the instance is shut down at the first tick without work,
                    // about a second after the monitor starts; zero or less acts the same.
                    if (service.getIdleTimeCounter() >= idleTimeout) {
                        CFPDFGLoggingService.logWithServiceInfo("Shutting down the idle PDFG Service", service.getPort());
                        service.shutdownService();
                        timer.cancel();
                    }
                }
            }
        }, 1000, 1000);
    }
}
