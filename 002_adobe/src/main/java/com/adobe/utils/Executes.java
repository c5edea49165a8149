package com.adobe.utils;

import com.zerog.ia.api.pub.IASys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Executes {
	/**
	 * Returns the process's standard output with line breaks removed, or "" when toWait is false,
	 * the command fails to start, or the wait is interrupted. Output is read before waiting for
	 * the process to exit, so a long output cannot fill the pipe and block it.
	 */
	public static String exec(String command, boolean toWait) {
		StringBuffer result = null;
		int exitValue = -1;
		try {
			Process p = Runtime.getRuntime().exec(command);
			try {
				if (toWait) {
					InputStream istream = p.getInputStream();
					InputStreamReader isr = new InputStreamReader(istream);
					BufferedReader br = new BufferedReader(isr);
					String line = null;
					result = new StringBuffer();
					while ((line = br.readLine()) != null) {
						result.append(line);
					}
					p.waitFor();
					exitValue = p.exitValue();
					br.close();
					p.getOutputStream().close();
					p.getErrorStream().close();
				}
			} catch (InterruptedException e) {
			}

		} catch (IOException ioe) {
			IASys.err.println("IOException while executing the command:" + command);
			return "";
		}
		if(result != null){
			return result.toString();
		}else{
			return "";
		}
	}
	public static boolean isServiceExists(String command,String srvRoot, boolean wait){
		String result = exec(command, wait);
		if(result.contains(srvRoot)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Any output without "stopped", including empty output, counts as running.
	 */
	public static boolean isServiceRunning(String command, boolean wait){
		String result = exec(command, wait);
		if(result.toLowerCase().contains("stopped")){
			return false;
		}else{
			return true;
		}
	}
	public static void main(String[] args){
		String command = "C:\\ColdFusion10\\cfusion\\bin\\coldfusion stop";
	}
}
