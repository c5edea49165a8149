package coldfusion.pdf.service;

/***
 * Holds the lock that threads waiting for a launched PDF Service instance wait on; launch()
 * notifies it once an instance is up.
 */
final class CFPDFGConversionExecutor {

    /**
     * Static, so every instance in this JVM waits on and notifies the same object.
     */
    private static final Object lock = new Object();

    private CFPDFGConversionExecutor() {
    }

    static Object getLock() {
        return lock;
    }
}
