// Stand-in for the persistence framework's configuration parser, which no registry serves. It
// reads a customer-config.xml-style file: "configuration" elements with a name and either a
// value or "property" children, and writes such a map back as the live conf/customer-config.xml.
package com.adventnet.persistence;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.iam.security.SecurityUtil;

public class ConfigurationParser {
	private final LinkedHashMap<String, Object> configurations = new LinkedHashMap<>();

	public ConfigurationParser(String fileName) throws Exception {
		Document doc = SecurityUtil.getDocumentBuilder().parse(new File(fileName));
		NodeList nodes = doc.getElementsByTagName("configuration");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			NodeList children = element.getElementsByTagName("property");
			if (children.getLength() == 0) {
				configurations.put(element.getAttribute("name"), element.getAttribute("value"));
				continue;
			}
			Properties props = new Properties();
			for (int j = 0; j < children.getLength(); j++) {
				Element property = (Element) children.item(j);
				props.setProperty(property.getAttribute("name"), property.getAttribute("value"));
			}
			configurations.put(element.getAttribute("name"), props);
		}
	}

	/** Names map to their value, or to the Properties of their "property" children. */
	public LinkedHashMap<String, Object> getConfigurationValues() {
		return configurations;
	}

	/** Writes the map as customer-config.xml in confDir; null arguments take the install's conf and that name. */
	public static void writeExtendedPersistenceConfFile(Map<String, Object> configurations, String confDir, String fileName, String rootName) throws Exception {
		confDir = confDir != null ? confDir : System.getProperty("server.home") + File.separator + "conf";
		fileName = fileName != null ? fileName : "customer-config.xml";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(rootName != null ? rootName : "extended-configurations");
		doc.appendChild(root);
		for (Map.Entry<String, Object> entry : configurations.entrySet()) {
			Element element = doc.createElement("configuration");
			element.setAttribute("name", entry.getKey());
			if (entry.getValue() instanceof Properties) {
				Properties props = (Properties) entry.getValue();
				for (String name : props.stringPropertyNames()) {
					Element property = doc.createElement("property");
					property.setAttribute("name", name);
					property.setAttribute("value", props.getProperty(name));
					element.appendChild(property);
				}
			} else {
				element.setAttribute("value", String.valueOf(entry.getValue()));
			}
			root.appendChild(element);
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(new File(confDir, fileName)));
	}
}
