/*
 * Prepares and stops server instances around an install or uninstall, driven by the
 * comma-separated start/stop server list variable. On install it takes the first listed instance
 * as the current server and publishes its name and root. On Windows it also records whether that
 * instance's service was running, then writes the rest of the list back, so each call consumes one
 * entry and sets a flag telling whether more remain. On uninstall it walks the whole list: on
 * Windows it records each service's running state and stops a running service, then it runs each
 * instance's stop script. StartServersAction reads the per-instance running flags set here.
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

public class ServersStartStopAction extends CustomCodeAction
{
    /**
     * Read once, at construction. isWindows is later compared with the exact string "true".
     */
    String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$"); 
    String isWindows = installerProxy.substitute("$IS_WINDOWS$");
    String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
    public String getInstallStatusMessage()
    {
        return null;
    }

    public String getUninstallStatusMessage()
    {
        return null;
    }

    public void install(InstallerProxy proxy) throws InstallException
    {
        String instList = installerProxy.substitute("$STARTSTOP_SERVER_LIST$");
        String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
        Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
        StringTokenizer tokens = new StringTokenizer(instList, ",");

        String updatedStartSrvList = "";
        // i counts tokens, so only the first instance (i == 0) is handled as the current server;
        // later instances are collected into the new list.
        for (int i = 0;tokens.hasMoreElements(); i++) {           
            String inst = (String)tokens.nextElement();
            if( i == 0){
                installerProxy.setVariable("$STARTSTOP_SERVER_NAME$", inst);
                // The root is looked up in the map read from the server instance XML; a name
                // missing from it yields null.
                String srvRoot = fullServerMaps.get(inst);
                installerProxy.setVariable("$STARTSTOP_SERVER_ROOT$", srvRoot);

                if(isWindows.equals("true")){
                    String serviceName="";
                    if(inst.equals(defaultInstName)){
                        // The service name is quoted because it contains spaces, and the default
                        // instance has no name suffix. For example, version V and instance inst2
                        // give "V Application Server inst2".
                        serviceName = "\""+cfVersion+" Application Server"+"\"";
                    } else{
                        serviceName = "\""+cfVersion+" Application Server "+inst+"\"";
                    }
                    String qcServiceCommand = "sc qc "+serviceName;
                    // sc qc queries the service configuration; a service that does not exist is
                    // recorded as not running.
                    boolean isServiceExists = Executes.isServiceExists(qcServiceCommand, srvRoot, true);
                    if(isServiceExists){
                        String queryServiceCommand = "sc query "+serviceName;
                        boolean isServiceRunning = Executes.isServiceRunning(queryServiceCommand, true);
                        if(isServiceRunning){
                        // The flag is stored per instance, for example
                        // $inst2PRE_INST_TIME_SVC_RUNNING$, so the start step can later choose
                        // between a service start and the script. CUR_IS_SVC_RUNNING holds the
                        // same value for the current server only.
                        installerProxy.setVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING$","true");
                        installerProxy.setVariable("$CUR_IS_SVC_RUNNING$", "true");
                        }else{
                          installerProxy.setVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING$","false");
                          installerProxy.setVariable("$CUR_IS_SVC_RUNNING$", "false");
                   
                        }
                    }else{
                          installerProxy.setVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING$","false");
                          installerProxy.setVariable("$CUR_IS_SVC_RUNNING$", "false");
                    }
                }
            }else{       
                     // Rebuilds the list without its head: a,b,c leaves b,c, and a single entry
                     // leaves an empty string.
                     if( updatedStartSrvList.equals(""))
                        updatedStartSrvList = inst;
                     else
                        updatedStartSrvList = updatedStartSrvList+","+inst;                     
            }                    
        }
        installerProxy.setVariable("$STARTSTOP_SERVER_LIST$", updatedStartSrvList);
        // countTokens is never negative, so the two branches cover every case: true when entries
        // remain, false when the list is now empty.
        int serverCount = new StringTokenizer(updatedStartSrvList, ",").countTokens();
        if(serverCount>0) {
            installerProxy.setVariable("$IS_STARTSTOP_MORE_SERVERS$", true);
        } else if(serverCount == 0) {
            installerProxy.setVariable("$IS_STARTSTOP_MORE_SERVERS$", false);
        }
  
    }

    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException
    {
        String instList = installerProxy.substitute("$STARTSTOP_SERVER_LIST$");
        String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
        Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
        StringTokenizer tokens = new StringTokenizer(instList, ",");

        while(tokens.hasMoreElements()) {           
            String inst = (String)tokens.nextElement();
            String instanceRoot = fullServerMaps.get(inst);
            if(isWindows.equals("true")){
                String serviceName="";
                if(inst.equals(defaultInstName)){
                    serviceName = "\""+cfVersion+" Application Server"+"\"";
                } else{
                    serviceName = "\""+cfVersion+" Application Server "+inst+"\"";
                }
                String stopServiceCommand = "sc stop "+serviceName;
                String qcServiceCommand = "sc qc "+serviceName;
                // Starts as true, so sc stop is still issued when the service does not exist. It
                // becomes false only when the query reports a stopped service.
                boolean isServiceRunning = true;

                boolean isServiceExists = Executes.isServiceExists(qcServiceCommand, instanceRoot, true);
                if(isServiceExists){
                    String queryServiceCommand = "sc query "+serviceName;
                    isServiceRunning = Executes.isServiceRunning(queryServiceCommand, true);
                    if(isServiceRunning){
                        installerProxy.setVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING$","true");
                    }else{
                       installerProxy.setVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING$","false"); 
                    }
                }else{
                    installerProxy.setVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING$","false");
                }
            
                if(isServiceRunning)
                  Executes.exec(stopServiceCommand, true);                
            }
            String installerUI = installerProxy.substitute("$INSTALLER_UI$");
            String stopCommand = "";
            // The _hf stop script is used only for a silent UI on a system whose file separator is
            // '/'; every other case uses the regular script. The script runs for every instance,
            // including on Windows after any service stop.
            if(installerUI != null && installerUI.equals("SILENT") && (File.separatorChar == ('/'))){
                stopCommand = instanceRoot+"/bin/coldfusion_hf stop"; 
            }else{
                stopCommand = instanceRoot+"/bin/coldfusion stop"; 
            }
            Executes.exec(stopCommand,true);                
        }
    }
    
}
