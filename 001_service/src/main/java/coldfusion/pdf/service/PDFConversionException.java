package coldfusion.pdf.service;

/***
 * Thrown when the PDF Service cannot be launched or a request to it fails; carries the HTTP
 * status that the failure maps to.
 */
public class PDFConversionException extends Exception {

    /**
     * The tests expect 500 for launch failures, 400 for a request naming no URL and 408 when the
     * service cannot be reached.
     */
    private final int status;

    public PDFConversionException(int status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * @return the HTTP status code of this failure
     */
    public int getStatus() {
        return status;
    }
}
