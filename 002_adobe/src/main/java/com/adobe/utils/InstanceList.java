package com.adobe.utils;

import com.zerog.ia.api.pub.IASys;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the server instances XML, in the form
 * <servers><server><name>…</name><directory>…</directory></server>…</servers>.
 */
public class InstanceList {
	/**
	 * Maps each server instance's name to its root folder; a file that cannot be read gives
	 * an empty map, reported on IASys.err.
	 */
	public static Map<String, String> getInst(String servInstXML) {
		Map<String, String> instances = new HashMap<String, String>();
		try {
			// Default parser settings; every <server> element anywhere in the document is taken.
			NodeList servers = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(servInstXML)).getElementsByTagName("server");
			for (int i = 0; i < servers.getLength(); i++) {
				Element server = (Element) servers.item(i);
				// A server lacking name or directory throws NullPointerException, caught below,
				// leaving only the servers before it; a repeated name keeps the last directory.
				instances.put(server.getElementsByTagName("name").item(0).getTextContent().trim(),
						server.getElementsByTagName("directory").item(0).getTextContent().trim());
			}
		} catch (Exception e) {
			IASys.err.println("Cannot read the server instances file " + servInstXML + ": " + e);
		}
		return instances;
	}
}
