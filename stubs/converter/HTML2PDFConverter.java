/*
 * Stand-in for the outside HTML-to-PDF converter, which is not part of this project. It listens
 * on 127.0.0.1 at the port given, reads each request (six digits, then that many characters) and
 * answers one line: "InitializePDF:SUCCESS" to InitializePDF; to "ConvertPDF,URL:<url>" it reads
 * the page and answers PASSED, or ERROR_CODE:0 (no URL named) or ERROR_CODE:1 (the page could not
 * be read) with an ERROR_MESSAGE. It exits on TerminatePDF, or when the process with the pid
 * given ends. It writes no PDF.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

public class HTML2PDFConverter {

    public static void main(String[] args) throws IOException {
        ProcessHandle.of(Long.parseLong(args[1])).ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        while (true) {
            try (Socket sock = server.accept()) {
                Reader in = new InputStreamReader(sock.getInputStream());
                String request = read(in, Integer.parseInt(read(in, 6)));
                PrintStream out = new PrintStream(sock.getOutputStream(), true);
                if (request.startsWith("TerminatePDF")) {
                    System.exit(0);
                } else if (request.startsWith("InitializePDF")) {
                    out.println("InitializePDF:SUCCESS");
                } else {
                    out.println(convert(request));
                }
            } catch (IOException | NumberFormatException e) {
                // a connection that only checks the port, or a broken request: wait for the next one
            }
        }
    }

    private static String convert(String request) {
        String url = "";
        for (String token : request.split(",")) {
            if (token.startsWith("URL:")) {
                url = token.substring("URL:".length());
            }
        }
        if (url.isEmpty()) {
            return "ERROR_CODE:0,ERROR_MESSAGE:The request names no URL";
        }
        try (InputStream page = new URL(url).openStream()) {
            while (page.read(new byte[8192]) != -1) {
            }
            return "PASSED";
        } catch (IOException e) {
            return "ERROR_CODE:1,ERROR_MESSAGE:" + ("Cannot read " + url + ": " + e).replace(',', ';');
        }
    }

    private static String read(Reader in, int length) throws IOException {
        char[] text = new char[length];
        for (int n = 0; n < length; ) {
            int count = in.read(text, n, length - n);
            if (count == -1) {
                throw new IOException("end of request");
            }
            n += count;
        }
        return new String(text);
    }
}
