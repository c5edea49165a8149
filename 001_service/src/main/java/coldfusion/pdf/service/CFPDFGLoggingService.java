package coldfusion.pdf.service;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/***
 * Logging for the PDF Service, over java.util.logging.
 */
final class CFPDFGLoggingService {

    /**
     * Every message goes to the "coldfusion.pdf.service" logger, so level and handlers set on that
     * logger apply to all of them.
     */
    private static final Logger logger = Logger.getLogger("coldfusion.pdf.service");

    private CFPDFGLoggingService() {
    }

    static void log(Level level, String message) {
        logger.log(level, message);
    }

    //Logs the message tagged with the port of the service instance it concerns
    static void logWithServiceInfo(String message, int port) {
        logger.log(Level.INFO, "[PDFG Service at port " + port + "] " + message);
    }

    //The URL named in a request such as "ConvertPDF,URL:<url>", or "" when it names none
    static String getURLFromRequestData(String requestData) {
        // Tokens are split at every comma and empty tokens are dropped; the first token starting
        // with URL: wins.
        StringTokenizer tokenizer = new StringTokenizer(requestData, ",", false);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.startsWith("URL:")) {
                return token.substring("URL:".length());
            }
        }
        return "";
    }
}
