package com.ralritix.multiflexcsp;

import com.ralritix.Utils.Debug;
import com.ralritix.Utils.Language;
import com.ralritix.Utils.XmlUtils;

import java.io.File;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Config Class
 * 
 * The Config class holds the settings of the daemon: the root directory, the port, the shared
 * flag, the selected service, and what the configuration file <root>/config.xml names:
 * 
 * <pre>
 * <config>
 * 		<services>				services in the form of a cspProps document (see CspProps)
 * 			<service> <name/> <servicePoints> <servicePoint> <id/> <homeUrl/> <uri/> ... <types> <type/> ...
 * 		</services>
 * 		<allowedPrinters>		the same form; a name is a regular expression matched against a
 * 								printer's info, the service points give the ports
 * 		</allowedPrinters>
 * 		<plugins>
 * 			<plugin> <name/> <urlPrefix/> (one or more) <className/> <path/> (optional, under <root>/plugins)
 * 		</plugins>
 * 		<macros>
 * 			<macro id="xxxx" value="xxxx" />
 * 		</macros>
 * </config>
 * </pre>
 * 
 * Use getInstance() to obtain the shared instance.
 */
public class Config {

	/**
	 * The port used when none is given
	 */
	public static final int DEFAULT_PORT = 8080;

	private static Config instance = null;

	/**
	 * Use getInstance() to obtain the shared instance
	 */
	private Config() {
	} // private Config() {

	/**
	 * Creates the instance on the first call
	 */
	public static synchronized Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	} // public static synchronized Config getInstance() {



	/**
	 * Keeps the root directory, reads its configuration file and loads the language strings
	 * 
	 * @param dir The root directory
	 * @return Returns false when the configuration file can't be read
	 */
	public boolean setRoot(String dir) {
		this.rootDir = dir;
		File f = new File(dir, "config.xml");
		Document doc = XmlUtils.parseFile(f.getAbsolutePath());
		if (doc == null) {
			Debug.log(Debug.FATAL, "Couldn't read the configuration file: " + f.getAbsolutePath());
			return false;
		}

		Element root = XmlUtils.getRootElement(doc);
		this.additionalServices = readServices(root, "services");
		this.allowedPrinters = readServices(root, "allowedPrinters");
		this.plugins = readPlugins(root);
		this.macros = readMacros(root);

		// The language strings lie under the root too ...
		Language.getInstance().loadStrings();
		return true;
	} // public boolean setRoot(String dir) {

	public String getRoot() {
		return this.rootDir;
	}



	/**
	 * Sets the TCP port on which to listen
	 * 
	 * @param portString The port number, or null for the default port
	 * @return Returns false when portString is not a port number
	 */
	public boolean setPort(String portString) {
		int p = DEFAULT_PORT;
		if (portString != null) {
			try {
				p = Integer.parseInt(portString);
			} catch (NumberFormatException e) {
				p = -1;
			}
		}
		if (p < 1 || p > 65535) {
			Debug.log(Debug.FATAL, "Invalid port: " + portString);
			return false;
		}
		this.port = p;
		return true;
	} // public boolean setPort(String portString) {

	public int getPort() {
		return this.port;
	}



	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean getShared() {
		return this.shared;
	}



	/**
	 * Sets the URI (or printer name) of the selected service, one for all connections
	 */
	public void setService(String uri) {
		this.service = uri;
	}

	public String getService() {
		return this.service;
	}



	/**
	 * Gets the uri of a service point of a configured service
	 * 
	 * @param serviceName The service name
	 * @param servicePointId The service point id (e.g. "www")
	 * @return Returns the uri, or null when no configured service has that service point
	 */
	public String getServiceUri(String serviceName, String servicePointId) {
		for (ServiceEntry entry : this.additionalServices) {
			if (serviceName.equals(entry.getName())) {
				for (ServicePoint servicePoint : entry.getServicePoints()) {
					if (servicePointId.equalsIgnoreCase(servicePoint.getId())) {
						return servicePoint.getUri();
					}
				}
			}
		}
		return null;
	} // public String getServiceUri(String serviceName, String servicePointId) {

	public ServiceEntry[] getAdditionalServices() {
		return this.additionalServices;
	}

	public ServiceEntry[] getAllowedPrinters() {
		return this.allowedPrinters;
	}

	public PluginEntry[] getPlugins() {
		return this.plugins;
	}

	/**
	 * Gets the value of a macro (IDm tags)
	 * 
	 * @return Returns the value, or null if there is no such macro
	 */
	public String getMacroValue(String id) {
		return this.macros.get(id);
	}



	/**
	 * Reads the services of one section. The section has the form of a cspProps document, so
	 * CspProps reads it.
	 */
	protected ServiceEntry[] readServices(Element root, String sectionName) {
		ServiceEntry[] services = new ServiceEntry[0];
		Element section = XmlUtils.getChildElement(root, sectionName);
		if (section != null) {
			Document doc = XmlUtils.createXmlDoc();
			doc.appendChild(doc.importNode(section, true));
			services = new CspProps(XmlUtils.toXmlString(doc)).getServices();
		}
		return services;
	} // protected ServiceEntry[] readServices(Element root, String sectionName) {

	protected PluginEntry[] readPlugins(Element root) {
		Vector<PluginEntry> v = new Vector<PluginEntry>();
		Element section = XmlUtils.getChildElement(root, "plugins");
		if (section != null) {
			NodeList pluginNodeList = section.getElementsByTagName("plugin");
			for (int i = 0; i < pluginNodeList.getLength(); ++i) {
				Element pluginElement = (Element) pluginNodeList.item(i);
				PluginEntry entry = new PluginEntry();
				entry.setName(XmlUtils.getChildNodeValue(pluginElement, "name"));
				NodeList prefixNodeList = pluginElement.getElementsByTagName("urlPrefix");
				for (int j = 0; j < prefixNodeList.getLength(); ++j) {
					// An empty urlPrefix gives null, and is left out
					String prefix = XmlUtils.getNodeValue(prefixNodeList.item(j));
					if (prefix != null) entry.addUrlPrefix(prefix);
				}
				entry.setClassName(XmlUtils.getChildNodeValue(pluginElement, "className"));
				entry.setPath(XmlUtils.getChildNodeValue(pluginElement, "path"));
				v.add(entry);
			}
		}
		return v.toArray(new PluginEntry[0]);
	} // protected PluginEntry[] readPlugins(Element root) {

	protected TreeMap<String, String> readMacros(Element root) {
		TreeMap<String, String> m = new TreeMap<String, String>();
		Element section = XmlUtils.getChildElement(root, "macros");
		if (section != null) {
			NodeList macroNodeList = section.getElementsByTagName("macro");
			for (int i = 0; i < macroNodeList.getLength(); ++i) {
				Node node = macroNodeList.item(i);
				String id = XmlUtils.getNamedAttributeValue(node, "id");
				String value = XmlUtils.getNamedAttributeValue(node, "value");
				if (id != null && value != null) {
					m.put(id, value);
				}
			}
		}
		return m;
	} // protected TreeMap<String, String> readMacros(Element root) {



	// Data Members ...
	protected String					rootDir				= null;
	protected int						port				= DEFAULT_PORT;
	protected volatile boolean			shared				= false;
	protected volatile String			service				= null;
	protected ServiceEntry[]			additionalServices	= new ServiceEntry[0];
	protected ServiceEntry[]			allowedPrinters		= new ServiceEntry[0];
	protected PluginEntry[]				plugins				= new PluginEntry[0];
	protected TreeMap<String, String>	macros				= new TreeMap<String, String>();

} // public class Config {
