/*
 * Starts every instance in the start/stop server list; install and uninstall both run the same
 * routine. For each instance it builds a start-script command. On Windows it starts the instance's
 * service instead, when that service exists and was recorded as running beforehand; otherwise it
 * runs the script. Instances are started one after another, with a short pause after each.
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

public class StartServersAction extends CustomCodeAction
{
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
        startServers();
    }

    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException
    {
        startServers();
    }
    
    public void startServers(){
        String instList = installerProxy.substitute("$STARTSTOP_SERVER_LIST$");
        String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
        String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
        String isWindows = installerProxy.substitute("$IS_WINDOWS$");
        String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
        Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
        StringTokenizer tokens = new StringTokenizer(instList, ",");

        while(tokens.hasMoreElements()) {           
            String inst = (String)tokens.nextElement();
            String instanceRoot = fullServerMaps.get(inst);
            String startCommand = "";
            // The _hf start script is chosen only for a silent UI on a system with '/' as the file
            // separator, and only when COMMAND_INSTALL is set and not "true" in any case. A null
            // COMMAND_INSTALL selects the regular script.
            String installerUI = installerProxy.substitute("$INSTALLER_UI$");
            String installFromCommand = installerProxy.substitute("$COMMAND_INSTALL$");
            if(installerUI != null && installerUI.equals("SILENT") && (File.separatorChar == ('/'))
               && installFromCommand != null && !installFromCommand.equalsIgnoreCase("true")){
                startCommand = instanceRoot+"/bin/coldfusion_hf start";
            }else{
                startCommand = instanceRoot+"/bin/coldfusion start";
            }
                
            if(isWindows.equals("true")){               
                String serviceName="";
                if(inst.equals(defaultInstName))
                    serviceName = "\""+cfVersion+" Application Server"+"\"";
                else
                    serviceName = "\""+cfVersion+" Application Server "+inst+"\"";
                String serviceDescription = Executes.exec("sc qdescription "+serviceName, true);
                // Reads the per-instance flag written by the stop action. sc start is used only
                // when the sc qdescription output does not contain "service does not exist" and
                // the flag is not "false".
                String wasSrvcRunning = (String)installerProxy.getVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING$");
                if(serviceDescription.contains("service does not exist") || wasSrvcRunning.equals("false")){
                        Executes.exec(startCommand, false);     
                }else{
                   String startServiceCommand = "sc start "+serviceName;
                   Executes.exec(startServiceCommand, false);
                }            
            }else{
                Executes.exec(startCommand,false);
            }
            
            try{
                // Waits 1.5 seconds after each start before moving to the next instance; an
                // interrupt just ends the wait early.
                Thread.sleep(1500);
            }catch(InterruptedException e){}
        }

    }
}
