package coldfusion.pdf.service;

import java.lang.management.ManagementFactory;

/***
 * Helpers for launching and driving the PDF Service.
 */
final class CFPDFGUtils {

    private CFPDFGUtils() {
    }

    static boolean isWindows() {
        // Matches any os.name that starts with "Windows", in any case.
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    //The id of this JVM's process, which the converter is given at launch
    static long getPID() {
        // The runtime's name has the form "<pid>@<host>".
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // A name without '@' makes substring throw StringIndexOutOfBoundsException; a non-numeric
        // prefix makes parseLong throw.
        return Long.parseLong(name.substring(0, name.indexOf('@')));
    }

    //The request that makes the converter exit
    static String buildTerminateRequest() {
        return "TerminatePDF";
    }
}
