/*
 * Loads an XML access-list configuration into a map from group name to an ordered list of rule
 * definitions, acting as its own SAX handler. Each entry element starts a fresh list for its group
 * attribute. Each aclRule element inside it creates a definition named by its name attribute,
 * whose body is the collected text. Closing the entry stores the list under its group. When built
 * from a path, every lookup compares the file's modification time with the last one recorded and
 * reparses when it is newer. When built from a stream, the map never changes after construction.
 */
package com.dalrevel.pinsafe.server.radius.acl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AclManager extends DefaultHandler {
	private StringBuilder currentText = new StringBuilder();
	private HashMap<String , List<AclDefinition>> acList;
	private String group;
	private AclDefinition aclDef;
	private List<AclDefinition> defList;
	private String configFilePath;
	
	/**
	 * Modification time seen at the last load; zero after a missing file, so a file that appears
	 * later compares as newer and is read.
	 */
	private long lastModified = 0;
	
	public AclManager(String path) {
		configFilePath = path;
		loadFromPath(configFilePath);
	}
	
	private void loadFromPath(String path) {
		FileInputStream propstrm = null;
		try {
			propstrm = new FileInputStream(path);
			File configFile = new File(path);
			lastModified = configFile.lastModified();
			loadFromStream(propstrm);
		} catch (FileNotFoundException e) {
			propstrm = null;
			lastModified = 0;
		} finally {
			if (propstrm != null) {
				try {
					propstrm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public AclManager(InputStream conf) {
		configFilePath = null;
		loadFromStream(conf);
	}
	
	private void loadFromStream(InputStream conf) {
		// A new map replaces the old one before parsing, so a reload drops groups removed from the
		// file; parse errors are only printed, keeping any entries stored before the error.
		acList = new HashMap<String, List<AclDefinition>>();
		
		if (conf != null) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			
			try {
				// Do not resolve external entities from the configuration file
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser saxParser = factory.newSAXParser();
				saxParser.parse(conf, this);
			} catch (ParserConfigurationException e) {
				System.out.println(e.getLocalizedMessage());
			} catch (SAXException e) {
				System.out.println(e.getLocalizedMessage());
			} catch (IOException e) {
				System.out.println(e.getLocalizedMessage());
			} 			
			
		}
	}
	
	@Override
	public String toString() {
		String acl = "ACL\n";
		if (acList == null) {
			return acl;
		}
		Iterator<String> i = acList.keySet().iterator();
		while (i.hasNext()) {
			String name = i.next();
			List<AclDefinition> acldef = acList.get(name);
			for (int ii = 0; ii < acldef.size(); ii++) {
				acl = acl.concat(name + ":" + acldef.get(ii).toString() + "\n");	
			}
			
		}
		return acl;
	}
	
	public List<AclDefinition> getAclForGroup(String groupName) {
		
		checkForUpdate();
		
		// Returns null both for an unknown group and when nothing was ever loaded; otherwise it
		// returns the list held in the map itself.
		if (acList != null && acList.containsKey(groupName)) {
			return acList.get(groupName);
		} else {
			return null;
		}
	}

	private void checkForUpdate() {
		
		if (configFilePath == null) {
			return;
		}
		
		File configFile = new File(configFilePath);
		configFile.lastModified();
		
		// Only a strictly newer time triggers a reload, so a file replaced with an older timestamp
		// is not reread.
		if (configFile.lastModified() > lastModified) {
			lastModified = configFile.lastModified();
			loadFromPath(configFilePath);
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if ("entry".equalsIgnoreCase(qName)) {
			group = attributes.getValue("group");
			defList = new LinkedList<AclDefinition>();
		} else if ("aclRule".equalsIgnoreCase(qName)) {
			aclDef = new AclDefinition();
			aclDef.setName(attributes.getValue("name"));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		currentText.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if ("aclRule".equalsIgnoreCase(qName)) {
			// Text accumulates across characters callbacks and is reset only at end tags, so the
			// definition holds all text since the previous closing tag, including whitespace
			// before the aclRule start tag.
			aclDef.setDefintion(currentText.toString());
			defList.add(aclDef);
		} else if ("entry".equalsIgnoreCase(qName)) {
			// put replaces any list already stored for the same group, so the last entry with a
			// duplicate group wins; a missing group attribute stores under a null key.
			acList.put(group, defList);
		}	
		
		currentText = new StringBuilder();
	}
}
