package coldfusion.pdf.service;

/***
 * Settings for the PDF Service instances: the port range to scan, the converter's memory limit
 * and how long an initialized instance may stay idle.
 */
public class CFPDFGServiceManagerSettings {

    private final int startScanPort;
    private final int endScanPort;
    /**
     * Kept as a string and passed on as given; no unit or number is checked here.
     */
    private final String maxMemUsage;
    private final int idlePDFGServiceTimeout;

    /**
     * @param startScanPort first port of the inclusive range scanned for a free port
     * @param endScanPort last port of that range
     * @param maxMemUsage maximum memory the converter process may use
     * @param idlePDFGServiceTimeout seconds an initialized instance may stay idle
     */
    public CFPDFGServiceManagerSettings(int startScanPort, int endScanPort, String maxMemUsage,
            int idlePDFGServiceTimeout) {
        // Nothing is validated: an end port below the start port, or a negative timeout, is stored
        // as given.
        this.startScanPort = startScanPort;
        this.endScanPort = endScanPort;
        this.maxMemUsage = maxMemUsage;
        // The monitor counts this in one-second ticks, so 60 means about a minute without
        // conversions.
        this.idlePDFGServiceTimeout = idlePDFGServiceTimeout;
    }

    public int getStartScanPort() {
        return startScanPort;
    }

    public int getEndScanPort() {
        return endScanPort;
    }

    public String getMaxMemUsage() {
        return maxMemUsage;
    }

    public int getIdlePDFGServiceTimeout() {
        return idlePDFGServiceTimeout;
    }
}
