/*
 * Wraps one external HTML-to-PDF converter process that talks to this JVM over a loopback socket.
 * launch picks a free port in the configured range, starts the platform's converter with that
 * port, this JVM's PID and a memory limit, and polls until the port accepts connections.
 * initializeService then sends an init request and, on success, creates a monitor.
 * sendConversionRequest sends each job on a fresh connection, with a six-digit length prefix, and
 * reads one reply line while a timer stands ready to kill the process. The int field state tracks
 * the lifecycle, and callers read and set it through package methods; shutdownService ends the
 * process and marks the instance DIRTY.
 */
package coldfusion.pdf.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

/***
 * A stateful class acting as a wrapper around an instance of PDF Service
 */

public final class CFPDFGService  {
    
    static final int LAUNCH_SUCCEED = 1; //PDF conversion process has been successfully launched.
    static final int IDLE = 3; //PDF conversion process is idle.
    static final int BUSY = 4; //PDF conversion process is busy.
    /**
     * CONVERSION_START is set both when a conversion request is sent and when a terminate request
     * is sent; CONVERSION_END is set once a non-null reply line has been read.
     */
    static final int CONVERSION_START = 5; 
    static final int CONVERSION_END = 6; 
    static final int INITIALIZE_SUCCEED = 2; //PDF conversion process is initialized.
    static final int LAUNCH_FAILED = -1;  //PDF conversion process cannot be launched.
    static final int INITIALIZE_FAILED = -2;  //PDF converion process cannot be initialized.
    static final int DIRTY= -3; //The conversion process cannot be reused.

    private Process serviceInstanceProcess;
    private String srvExePath;
    private int port;
    private CFPDFGServiceManagerSettings srvMgrSettings;
    /**
     * Incremented once for each sendConversionRequest call that passes the INITIALIZE_FAILED
     * check, whether or not the conversion succeeds; only clearConversionCount resets it.
     */
    private int conversionCount;
    /**
     * Nothing in this class changes it except the setter; other code uses it as an idle counter.
     */
    private int idleTimeCounter;
    private String errorMsg;
    /**
     * Set only by the timeout task and never reset in this class, so once true it stays true for
     * this instance.
     */
    private boolean isTimeoutError;
    /**
     * Makes the timeout task's check-and-kill and the reader's timer.cancel() run one at a time,
     * so a cancel cannot interleave with a kill that is in progress.
     */
    private Object timeoutLock;
    private int state;
    private String currentConversionData;
    /**
     * With wait_timeout, ten tries spaced 2000 ms apart give the converter about 20 seconds to
     * start listening; wait_timeout also bounds how long shutdown waits for the process to exit.
     */
    private static final int retry_count = 10;
    private static final int wait_timeout = 2000;
    private CFPDFGServiceMonitor serviceMonitor;
    private String serviceReply;   // reply of the service to the current conversion request
    
    public CFPDFGService(String pdfSrvExePath, CFPDFGServiceManagerSettings serviceMgrSettings){
        srvExePath = pdfSrvExePath;
        srvMgrSettings = serviceMgrSettings;
        timeoutLock = new Object();
    }   
    
    /**
     * @return the serviceInstanceProcess
     */
    public Process getServiceInstanceProcess() {
        return serviceInstanceProcess;
    }    
    
    /**
     * @return the srvMgrSettings
     */
    public CFPDFGServiceManagerSettings getSrvMgrSettings()
    {
        return srvMgrSettings;
    }
    
    //Check this port is being listened to continuously for some time since process instantiation. 
    //If not throw exception. 
    private boolean waitForPortListen(int port) throws PDFConversionException
    {
        boolean portInUse = false;
        int count = 0;
        
        // Each try sleeps before it connects, so even a fast process costs at least 2 s; the loop
        // stops at the first successful connection.
        while (!portInUse && count < retry_count)
        {
            Socket sock = null;
            
            try
            {
                Thread.sleep(wait_timeout);
                
                // A successful connect only proves that something listens on the port; the probe
                // socket is closed in finally.
                sock = new Socket("127.0.0.1", port);

                portInUse = true;
            }
            catch (IOException ioe)
            {
            }
            catch (InterruptedException ie)
            {
                // Keeps the interrupt for the caller; each later sleep then ends at once.
                Thread.currentThread().interrupt();
            }
            finally
            {
              // Counted in finally, so refused connections and interrupted sleeps both use up a
              // try.
              count++;
                
              if (sock != null)
              {
                try
                {
                    sock.close();
                }
                catch (IOException ioe)
                {
                }                
              }
            }
        }
            
        // Reached only after all ten tries fail; the method throws here instead of returning
        // false.
        if (!portInUse && count == retry_count)
        {
            CFPDFGLoggingService.log(Level.SEVERE, "Failed connecting to PDFGServer running at port " + port);
            throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            "FAILED_CREATING_PDFGPROCESS");                
        }
                
        return portInUse;
    }
    
    //Maximum memory the converter process may use, taken from the manager settings
    private String getMaxMemAllowed()
    {
        return srvMgrSettings.getMaxMemUsage();
    }        
      
    /***
     * Launch an intance of PDF Service
     * 
     * @throws PDFConversionException If the service cannot be launched
     */
    
    public void launch()throws PDFConversionException {
        // On success scanForFreePort stores the chosen port in the field that every later socket
        // uses.
        if(!scanForFreePort()){
            state = INITIALIZE_FAILED;
            throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "NO_PORT_AVAILABLE");
        }
        
        CFPDFGLoggingService.log(Level.INFO, "Launching the PDFG Service at port "+port);
        // check that the converter path is set
        if(srvExePath==null){
            state = INITIALIZE_FAILED;
            throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "WRONG_CONVERTER_PATH");
        }
        
        try {
            // Both names are resolved inside srvExePath: the .exe on Windows and the shell script
            // elsewhere.
            String exeName = CFPDFGUtils.isWindows() ? "HTML2PDFConverter.exe" : "HTML2PDFConverter.sh" ;
            
            // Argument order given to the converter: port, PID of this JVM, memory-limit string
            // from the settings.
            String[] args={srvExePath+File.separator+exeName,String.valueOf(port),String.valueOf(CFPDFGUtils.getPID()),getMaxMemAllowed()};
            ProcessBuilder pb=new ProcessBuilder(args);
            // The converter runs with its own folder as the working directory.
            pb.directory(new File(srvExePath));
            serviceInstanceProcess = pb.start();
            
            if (waitForPortListen(port))
            {
                state = LAUNCH_SUCCEED;
                // Wakes one thread waiting on the executor's lock now that a process is listening;
                // notify must be called while holding that monitor.
                synchronized(CFPDFGConversionExecutor.getLock())
                {
                    CFPDFGConversionExecutor.getLock().notify();
                }
            }
            else
            {
                state = LAUNCH_FAILED;
            }
        } catch(IOException e) {
            // IOException here comes from starting the process, for example a missing or
            // non-executable converter file.
            state = LAUNCH_FAILED;
            throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "FAILED_CREATING_PDFGPROCESS");
        }
    }
      
    /***
     * Scan for free for listening to the incoming conversion requests within the specified range
     * 
     * @see coldfusion.pdf.service.CFPDFGServiceManagerSettings Needed to specify the range to scan for a free port
     */
    private boolean scanForFreePort(){
        int minPort=srvMgrSettings.getStartScanPort();
        int maxPort=srvMgrSettings.getEndScanPort();
        
        // Returns the lowest bindable port in the inclusive range; e.g. with range 8987..8989 and
        // 8987 taken, port becomes 8988. If start exceeds end the loop body never runs and the
        // result is false.
        for(int i=minPort;i<=maxPort;i++){
                if(available(i,minPort,maxPort)){
                port = i;
                return true;
            }
        }
        
        return false;
    }
    
    /***
     * Checks whether a port is free or in use
     * 
     * @param port Port to scan
     * @param startPort Minimum port
     * @param endPort Maximum port
     * @return 'true' if port is free; 'false' otherwise.
     */
    private boolean available(int port,int startPort, int endPort) {
        // Ports outside the range are rejected and the reason is recorded in errorMsg.
        if((port<startPort) ||(port> endPort) ){
            setErrorMsg("Invalid start port: "+port);
            return false;
        }
        ServerSocket sock=null;
        
        try{
            // Binds on loopback only, with a backlog of 1; success means the port was free at that
            // moment, and the socket is closed right away in finally.
            sock = new ServerSocket(port,1,InetAddress.getByName("127.0.0.1"));
            return true;
        }catch (IOException e){
            return false;
        }finally{
            if(sock!=null){
                try{
                    sock.close();
                }catch(IOException e){
                    
                }
            }
        }
        
    }    
        
    /**
     * Does nothing unless launch reached LAUNCH_SUCCEED.
     */
    void initializeService(String initRequestData)throws PDFConversionException  {
        if(state==LAUNCH_SUCCEED){
            Socket sock = null;
            try{
                sock = new Socket("127.0.0.1",port);
                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                PrintStream out = new PrintStream(sock.getOutputStream());

                // Send data
                String reqLength=String.format("%06d", initRequestData.length());
                // Framing: the request's character count as six zero-padded digits, then the body;
                // a 42-character request is sent as "000042" followed by the text.
                out.print(reqLength);
                out.print(initRequestData);
                
                //Read data
                String line = in.readLine();
                // A null line, where the service closed without replying, leaves state at
                // LAUNCH_SUCCEED and no monitor is created.
                if(line!=null){
                    if(line.indexOf("InitializePDF:SUCCESS")!=-1){
                        state = INITIALIZE_SUCCEED;
                        // The monitor exists only after a successful init and is given the idle
                        // timeout from the settings.
                        serviceMonitor = new CFPDFGServiceMonitor(this,srvMgrSettings.getIdlePDFGServiceTimeout());
                    }else{
                        state= INITIALIZE_FAILED;
                    }
                }
            }catch (Exception e) { 
                // if the error is connection refused it means the service executable could not start.
                if(e.getMessage().contains("refused")) {
                    // A refused connection means the executable is not serving, so it maps to 408
                    // and INITIALIZE_FAILED; other failures map to 500 and leave state unchanged.
                    state = INITIALIZE_FAILED;
                    throw new PDFConversionException(HttpServletResponse.SC_REQUEST_TIMEOUT,
                    "FAILED_CONNECTING_SERVICE");
                } else {
                    throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "ERROR_DURING_INIT");
                }
            }finally{
                if(sock!=null){
                    try{
                        sock.close();
                    }catch(IOException e){
                    }
                }
            }
        } 
    }
    
    /**
     * Returns false if initialization failed or the connection closes with no reply line, true on
     * a reply containing PASSED, and throws in every other case; timeout is in milliseconds.
     */
    boolean sendConversionRequest(String convRequestData, long timeout)throws PDFConversionException {
        
        if(state == INITIALIZE_FAILED)
            return false;
                        
        Socket sock=null;
        BufferedReader in=null;
        PrintStream out = null;
        
        // A new Timer is created for each call; it is cancelled on the normal path and again in
        // finally, so its thread does not outlive the request.
        final Timer timer = new Timer();
        // Kills the converter process if no reply arrives within the timeout
        TimerTask conversionTimeoutTask = new TimerTask()
        {
            public void run()
            {                
                synchronized (timeoutLock)
                {
                    // Kills the process only if no reply has been stored yet, so a reply that
                    // arrived just before the deadline is kept.
                    if ((serviceReply == null) || serviceReply.equals(""))
                    {
                        isTimeoutError = true;
                        terminateService(); 
                    }
                }        
            }
        };

        // Exposed through getCurrentConversionData while the request is in flight and cleared in
        // finally.
        currentConversionData = convRequestData;
        conversionCount++;
        
        CFPDFGLoggingService.logWithServiceInfo("Sending conversion request : " + 
            CFPDFGLoggingService.getURLFromRequestData(convRequestData), port);
    
        try{
            state = CONVERSION_START;
            sock = new Socket("127.0.0.1",port); 
            in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            out = new PrintStream(sock.getOutputStream());
            
            String reqLength=String.format("%06d", convRequestData.length());
            out.print(reqLength);
            out.print(convRequestData);
            // The deadline starts after the request is written, so connecting and writing are not
            // counted against it.
            timer.schedule(conversionTimeoutTask, timeout);                
            // If the timeout task destroys the process, this read ends with null, which returns
            // false, or with an exception, which maps to CONVERSION_TIMEOUT because isTimeoutError
            // is then set.
            serviceReply = in.readLine();
            
            synchronized (timeoutLock)
            {
                timer.cancel();
            }            
            
            if(serviceReply == null)
            {                
                return false;
            }

            state = CONVERSION_END;
            
            // Example: the reply "FAILED,ERROR_CODE:0,ERROR_MESSAGE:bad url" gives errorCode 0 and
            // a 400 with "bad url"; any other code, or no code (left at -1), gives a 500. A
            // message that holds commas is cut at the first comma.
            if(!serviceReply.contains("PASSED")){
                String errorMsg = "";
                int errorCode = -1;
                StringTokenizer tokenizer = new StringTokenizer(serviceReply,",",false);
                while(tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if(token.startsWith("ERROR_CODE")) {
                        errorCode=Integer.parseInt(token.substring(token.indexOf(":")+1));
                    }
                    if(token.startsWith("ERROR_MESSAGE")) {
                        errorMsg=token.substring(token.indexOf(":")+1);
                    }
                }
                // Cleared so the next call's timeout task starts from a null reply.
                serviceReply = null;

                if(errorCode == 0) {
                    throw new PDFConversionException(HttpServletResponse.SC_BAD_REQUEST,errorMsg);
                } else {                
                    throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    errorMsg);
                }    
            }
            
            CFPDFGLoggingService.logWithServiceInfo("Successfully converted to PDF. Request : "
                + CFPDFGLoggingService.getURLFromRequestData(convRequestData), port);
            serviceReply = null;
            return true;
        }
        catch(PDFConversionException pe)
        {            
                // Rethrown unchanged so the generic handler below does not replace it with a
                // different status.
                throw pe;
        }    
        catch (Exception e) { 
            if(e.getMessage().contains("refused")) {
                // A refused connection marks the instance DIRTY so it is not reused.
                state = DIRTY;
                throw new PDFConversionException(HttpServletResponse.SC_REQUEST_TIMEOUT,
                "FAILED_CONNECTING_SERVICE");
            }
            else if (isTimeoutError)
            {               
                throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "CONVERSION_TIMEOUT"); 
            }
            
            throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "ERROR_PDF_CONVERSION");                    
        }
        finally
        {
            // Clearing here happens on every exit path, including the exceptions above.
            currentConversionData=null;
            
            synchronized (timeoutLock)
            {
                timer.cancel();
            }            
            
            try{
                if(in!=null)
                    in.close();
                if(out!=null)
                    out.close();
                
                if(sock!=null)
                    sock.close();
            }catch(IOException e){
                
            }
        }
    }
    
    /**
     * Only destroys the process; state is left for callers to change.
     */
    private void terminateService(){
        //destroy the converter process
        if(serviceInstanceProcess != null) {
            serviceInstanceProcess.destroy();
        }
    }

    void shutdownService(){
        if(serviceInstanceProcess != null){      
            // The terminate request is sent without waiting for a reply. A process that has not
            // exited after wait_timeout is destroyed. An interrupt ends the wait early, and the
            // instance is still marked DIRTY.
            sendTerminateRequest(CFPDFGUtils.buildTerminateRequest());
            
            try
            {
                // waitFor with a timeout returns false if the process is still alive after
                // wait_timeout.
                Process process = getServiceInstanceProcess();
                if(!process.waitFor(wait_timeout, TimeUnit.MILLISECONDS))
                    terminateService();
            }
            catch (InterruptedException ie) 
            {
            }
        }
        
        // Set even when no process was ever started.
        state = DIRTY;  
    }
    
    int getConversionCount() {
        return this.conversionCount;
    }

    void clearConversionCount() {
        this.conversionCount = 0;
    }
    
    int getIdleTimeCounter() {
        return this.idleTimeCounter;
    }
    
    void setIdleTimeCounter(int timer) {
        this.idleTimeCounter = timer;
    }
   
    /**
     * Writes a framed request in the same six-digit format but reads no reply; every failure is
     * swallowed, so the caller cannot tell whether it arrived.
     */
    void sendTerminateRequest(String buildTerminateRequest) {
        Socket sock=null;
        PrintStream out = null;
        
        try{
            // Marks the instance busy while the terminate request is sent.
            state = CONVERSION_START;
            sock = new Socket("127.0.0.1",port); 
            out = new PrintStream(sock.getOutputStream());
            
            String reqLength=String.format("%06d", buildTerminateRequest.length());
            out.print(reqLength);
            out.print(buildTerminateRequest);
        }catch (Exception e) {
        }finally{
            if(sock!=null)
                try {
                    sock.close();
                } catch (IOException e) {                    
                }
        }
    }

    void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Holds one of the constants above, or 0 before launch sets it.
     */
    int getPdfgServiceState() {
        return state;
    }

    /**
     * Lets outside code force a state, for example to mark an instance DIRTY.
     */
    void setPdfgServiceState(int pdfgServiceState) {
        this.state = pdfgServiceState;
    }

    String getCurrentConversionData() {
        return currentConversionData;
    }
    
    int getPort() {
        return port;
    }
    
    CFPDFGServiceMonitor getServiceMonitor(){
        return serviceMonitor;
    }    
    
    boolean isTimeoutError()
    {
        return isTimeoutError;
    }
}
