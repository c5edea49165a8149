/*
 * Launches one PDF Service instance on the first free port from 45500 to 45599, initializes it,
 * then sends one ConvertPDF request per URL argument after the converter folder and prints each
 * result or failure status.
 */
package coldfusion.pdf.service;

/***
 * Example: launches one PDF Service instance, converts each URL given and shuts the instance down.
 *
 * Usage: CFPDFGServiceExample <converter folder> <url> ...
 */
public final class CFPDFGServiceExample {

    public static void main(String[] args) {
        CFPDFGServiceManagerSettings settings = new CFPDFGServiceManagerSettings(45500, 45599, "512", 60);
        CFPDFGService service = new CFPDFGService(args[0], settings);
        try {
            service.launch();
            service.initializeService("InitializePDF");
            System.out.println("PDFG Service at port " + service.getPort() + ", state " + service.getPdfgServiceState());
            for (int i = 1; i < args.length; i++) {
                try {
                    System.out.println(args[i] + ": " + service.sendConversionRequest("ConvertPDF,URL:" + args[i], 30000));
                } catch (PDFConversionException e) {
                    // A failed URL is printed with its status and the loop goes on to the next
                    // one.
                    System.out.println(args[i] + ": " + e.getStatus() + " " + e.getMessage());
                }
            }
        } catch (PDFConversionException e) {
            System.out.println("PDFG Service failed: " + e.getStatus() + " " + e.getMessage());
        } finally {
            // Runs after a failed launch or initialization too, so shutdown is always attempted.
            service.shutdownService();
        }
    }
}
