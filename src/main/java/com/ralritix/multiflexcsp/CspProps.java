package com.ralritix.multiflexcsp;

import com.ralritix.Print.PrintUtils;
import com.ralritix.Utils.XmlUtils;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * The Cloud Service Provider Properties Class
 * </p>
 * 
 * The CspProps class holds properties determining the configuration for the CSP
 * 
 */
public class CspProps {
//
//
//	 <cspProps>						      LOCAL CSP CONFIGURATION
//			<serverIp>xxxx</>			  (String) IP from which multiflexcsp started
//			<serverPort>xxxx</>			  (# Int) Port on which this daemon is running
//			<clientUrl>xxxx</>			  (String) Optional If not specified, matches servers, 
//								          the client URL on which the MultiFlex client resides.
//			<rootDir>xxxx</>   
//			<dataPath>xxxx</>	  
//			<currentService>xxxx</>   <!-- (String) Name of Selected Service (If Found) --> 
//
//										 REMOTE CSP CONFIGURATION
//			<services>                   (Vector<serviceEntry> services) 
//			  <service> <!-- (One or more) -->
//				<name>                   (String)  Service Name (e.g. "CaptureUrl" etc)
//				<types>                  (Vector<String> types) List of data types that the service can provide.
//				  <type>png</>
//				  <type>pdf</>
//				  <type>jpg</>
//				  <!-- ... -->
//				</types>
//			    <servicePoints>          (Vector<ServicePoint> servicePoints)
//				  <servicePoint><!-- (One or more) -->
//				    <id>xxxx</>    		 (string) proxy servicePointId
//				    <homeUrl>            (string) http url of servicePoint host
//				    <uri>xxxx</>   		 (string) proxy servicePointUri
//				  </>
//			    </>
//		      </>
//		    </>
//	 </cspProps>
//
    
    
	/**
	 * The Config Class Instance
	 */
	protected Config config = null;

	/**
	 * Holds IP from which multiflexcsp started
	 */
	protected String serverIp = null;
	
	/**
	 * Holds TCP Port on which this daemon is running
	 */
	protected int serverPort = 0;

	/**
	 * Holds client URL (Optional: If not specified, matches servers, the client URL on
	 * which the MultiFlex client resides)
	 */
	protected String clientUrl = null;

	/**
	 * Holds the root directory for local configuration data
	 */
	protected String rootDir = null;
	
	/**
	 * Holds the data path
	 */
	protected String dataPath = null;


	
	
	

	/**
	 * Holds the CurrentServicePoint - The Last Service Point Accessed By the User
	 */
	protected String currentService = null;

	
	
	
	
	/**
	 * Holds Services
	 */
	protected Vector<ServiceEntry> services = null;
	
	
	
	
	
	
	
	
	
	/**
	 * CspProps Constructor
	 */
	public CspProps() {
		// We Utilize Singletons ...
		this.config = Config.getInstance();
		// The services vector is created before anything else, so getServices and toXmlString
		// always have a non-null list, even when no service is ever added.
		this.services = new Vector<ServiceEntry>();
		
		// Establish Defaulted Root Directory From Config ...
		this.rootDir = this.config.getRoot();

	} // public CspProps() {


	/**
	 * CspProps Constructor From CspProps XML String
	 */
	public CspProps(String xml) {

		// Initialize ...
		this.config = Config.getInstance();
		// As in the default constructor, services starts empty. rootDir is not defaulted from
		// Config here, so it stays null unless the XML supplies it.
		this.services = new Vector<ServiceEntry>();
		
		// Create XML Document From String ...
		Document doc 	= XmlUtils.createXmlDocFromString(xml);
		// When no root element is found, everything below is skipped and each field keeps its
		// declared default: null strings, port 0 and an empty service list.
		Element root 	= XmlUtils.getRootElement(doc);
		
		// Successfully Got Root?
		if (root != null) {

			// Pull Out Data Items ...
			this.serverIp		= XmlUtils.getChildNodeValue(root, "serverIp");
			
			// Retrieve Port
			String s = XmlUtils.getChildNodeValue(root, "serverPort");
			// A missing serverPort leaves the port at 0. A present but non-numeric value throws
			// NumberFormatException out of the constructor, because parseInt is not guarded.
			if (s != null) {
				this.serverPort = Integer.parseInt(s);
			}
			
			// Each of these optional fields stays unset when its element is absent. toXmlString
			// writes back only non-null fields, so an absent field stays absent on a round trip.
			this.clientUrl 		= XmlUtils.getChildNodeValue(root, "clientUrl");
			this.rootDir		= XmlUtils.getChildNodeValue(root, "rootDir");
			this.dataPath		= XmlUtils.getChildNodeValue(root, "dataPath");
			this.currentService = XmlUtils.getChildNodeValue(root, "currentService");
			
			
			
		    // Get Any "Service" Children ...
			NodeList serviceNodeList = root.getElementsByTagName("service");
			// getElementsByTagName searches all descendants, not only direct children. Any
			// "service" element anywhere under the root becomes one ServiceEntry, added in
			// document order.
			if (serviceNodeList != null) {

				// Process Each Service Node ...
				int numServiceNodes		= serviceNodeList.getLength();
				for (int ii=0; ii < numServiceNodes; ++ii) {
			
					// Variables for next node ...
					Vector<ServicePoint> servicePointVec = new Vector<ServicePoint>();	
					Node serviceNode 			= null;
					String name					= null;
					NodeList servicePointsNodeList  = null;
					
					// Get Next "Service" Node ...
					serviceNode = serviceNodeList.item(ii);
			
					// Get Service "name" Child Value ...
					name = XmlUtils.getChildNodeValue(serviceNode, "name");
			
					// Establish Service Points List ...
					servicePointsNodeList = ((Element) serviceNode).getElementsByTagName("servicePoints");
					// Each matched element is read as one service point, built from its own id,
					// homeUrl and uri children. A service with no matching elements gets a
					// zero-length service point array.
					if (servicePointsNodeList != null) {
						
						// Process Each Service Point Node ...
						for (int jj=0; jj < servicePointsNodeList.getLength(); ++jj) {
							Node servicePointNode 	= servicePointsNodeList.item(jj);
							String id				= XmlUtils.getChildNodeValue(servicePointNode, "id");
							String homeUrl			= XmlUtils.getChildNodeValue(servicePointNode, "homeUrl");
							String uri				= XmlUtils.getChildNodeValue(servicePointNode, "uri");
							// Service points keep their document order, which is also the order
							// toXmlString writes them back.
							servicePointVec.add(new ServicePoint(id, homeUrl, uri));
						} // for (int jj=0; jj < servicePointsNodeList.getLength(); ++jj) {
					} // if (servicePointsNodeList != null) {
					
					// Get Service Types ...
					String[] typeList = XmlHelper.getTypesArray(serviceNode);
			
		            // Create Array of Service Points ...
		            ServicePoint[] servicePointsArray = servicePointVec.toArray(new ServicePoint[0]);
			
  					// Add the Service ...
		            this.services.add(new ServiceEntry(name, servicePointsArray, typeList));

				} // for (int ii=0; ii < numServiceNodes; ++ii) {
			} // if (serviceNodeList != null) {
			
		} // if (root != null) {
	} // public CspProps(String xml) {
	
	
	
	
	


	/**
	 * Sets the IP from which multiflexcsp started
	 * @param ip The IP from which multiflexcsp started
	 */
	public void setServerIp(String ip) {
		this.serverIp = ip;		
	}

	
	/**
	 * Returns the Server IP from which multiflexcsp started
	 * 
	 * @return Returns the Server IP from which multiflexcsp started
	 */
	public final String getServerIp() {
		return this.serverIp;
	}

	
	
	/**
	 * Sets the TCP port on which the daemon is running
	 * @param port The TCP port on which the daemon is running
	 */
	public void setServerPort(int port) {
		this.serverPort = port;		
	}

	
	/**
	 * Returns the TCP port on which the daemon is running
	 * 
	 * @return  Returns the TCP port on which the daemon is running
	 */
	public int getServerPort() {
		return this.serverPort;
	}


	/**
	 * Sets the Client URL
	 * @param url The URL For The Client
	 */
	public void setClientUrl(String url) {
		this.clientUrl = url;		
	}

	
	/**
	 * Returns the Client URL in effect
	 * 
	 * @return Returns the Client URL in effect (if any)
	 */
	public final String getClientUrl() {
		return this.clientUrl;
	}

	
	

	/**
	 * Sets the Local Configuration Root Directory
	 * @param dir The Local Configuration Root Directory
	 */
	public void setRootDir(String dir) {
		this.rootDir = dir;		
	}

	
	/**
	 * Returns the Local Configuration Root Directory
	 * 
	 * @return Returns the Local Configuration Root Directory
	 */
	public final String getRootDir() {
		return this.rootDir;
	}

	
	

	/**
	 * Sets the Data Path
	 * @param path The Data Path
	 */
	public void setDataPath(String path) {
		this.dataPath = path;		
	}

	
	/**
	 * Returns the Data Path
	 * 
	 * @return Returns the Data Path
	 */
	public final String getDataPath() {
		return this.dataPath;
	}

	
	

	/**
	 * Sets the name of the current Service
	 * @param currentService The current Service (e.g. "CaptureUrl", "PrintUrl" etc)
	 */
	public void setService(String currentService) {
		this.currentService	= currentService;		
	}

	
	/**
	 * Returns the name of the current "service"
	 * 
	 * @return Returns the name of the current "service" (e.g. "CaptureUrl", "PrintUrl" etc)
	 */
	public final String getService() {
		return this.currentService;
	}

	
	
	/**
	 * Adds a service
	 * @param service The Service
	 */
	public void addService(ServiceEntry service) {
		this.services.add(service);
	}
	
	/**
	 * Retrieves all available services
	 * @return Returns an array containing all of the available services or an empty array if none
	 */
	public ServiceEntry[] getServices() {
		return this.services.toArray(new ServiceEntry[0]);
	}

	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Serializes into a cspProps document of the form the XML-string constructor reads. serverPort
	 * is written only when non-zero, and each string field only when non-null, so unset values are
	 * left out rather than written as empty elements.
	 */
	public String toXmlString() {
		String xml = "";
		
		// Create standardized header ...
		Document doc 	= XmlUtils.createXmlDoc("cspProps");
		Element root 	= XmlUtils.getRootElement(doc);
		
		// Add Items ...
		if (this.serverIp != null) XmlUtils.addChildElement(root, "serverIp", this.serverIp);
		// 0 is treated as "no port", so a port of 0 is never written; reading the output back
		// leaves it 0 anyway.
		if (this.serverPort != 0)  XmlUtils.addChildElement(root, "serverPort", this.serverPort);

		if (this.clientUrl != null) 	XmlUtils.addChildElement(root, "clientUrl", this.clientUrl);
		if (this.rootDir != null) 		XmlUtils.addChildElement(root, "rootDir",this.rootDir);
		if (this.dataPath != null) 		XmlUtils.addChildElement(root, "dataPath", this.dataPath);
		if (this.currentService != null) 	XmlUtils.addChildElement(root, "currentService", this.currentService);
		
		
		// Add Services ...
		if ((this.services != null) && (!this.services.isEmpty())) {
            // The services wrapper appears only when at least one service exists. An empty list
            // produces no services element at all.
            Element servicesElem = doc.createElement("services");
  			if (servicesElem != null) {
  				
  				for(int i=0; i < this.services.size(); ++i) {
  					ServiceEntry entry = this.services.get(i);
					
  		            Element serviceElem = doc.createElement("service");
  		  			if (serviceElem != null) {
  		  				
  		  				String serviceName = entry.getName();
  		  				// Null and empty names are both omitted, so the two cannot be told apart
  		  				// in the output.
  		  				if ((serviceName != null) && (serviceName.length() > 0)) {
  		  					// Add Service "Name" ...
  		  					XmlUtils.addChildElement(serviceElem, "name", serviceName);
  		  				}
  		  				
  		  				// Get Service Points ...
  		  				ServicePoint[] servicePointsArray = entry.getServicePoints();
			
			
  		  				// Process All Service Points ...
  		  				if (servicePointsArray != null) {
  		  					// Each service point gets its own servicePoints wrapper holding a
  		  					// single servicePoint, so a service with three points emits three
  		  					// servicePoints elements. The XML-string constructor likewise builds
  		  					// one ServicePoint per servicePoints element.
  		  					for (ServicePoint servicePoint : servicePointsArray) {

	  		    				Element servicePointsElem	= doc.createElement("servicePoints");
  		  		  				if (servicePointsElem != null) {
  		  		  	  		        Element servicePointElem = doc.createElement("servicePoint");
  		  		  	  		        if (servicePointElem != null) {
  		  		  	  		        	
  		  		  	  		        	// Get Id ...
  		  		  	  		        	String id = servicePoint.getId();
  		  		  	  		        	// Null and empty ids are both omitted; the same applies to
  		  		  	  		        	// homeUrl below.
  		  		  	  		        	if ((id != null) && (id.length() > 0)) {
  		  		  	  		        		// Add ServicePoint "id" ...
  		  		  	  		        		XmlUtils.addChildElement(servicePointElem, "id", servicePoint.getId());
  		  		  	  		        	}
  		  		  	  		        	
  		  		  	  		        	// Get Url ...
  		  		  	  		        	String url = servicePoint.getUrl();
  		  		  	  		        	if ((url != null) && (url.length() > 0)) {
  		  		  	  		        		// Add ServicePoint "homeUrl" ...
												XmlUtils.addChildElement(servicePointElem, "homeUrl", servicePoint.getUrl());
  		  		  	  		        	}
  		  		  	  		        	

  											// Check For Printing Special Case ...
  											String uri = null;
  											if (PrintUtils.isPrinter(serviceName))
  												{
  													uri = PrintUtils.getPrinterUri(serviceName, id);
  												}
  											else uri = servicePoint.getUri();

  		  		  	  		        	// Add "uri" ...
  		  		  	  		        	XmlUtils.addChildElement(servicePointElem, "uri", uri);

  		  		  	  		        	// Add servicePoint Element To servicePoints ..
  		  		  	  		        	servicePointsElem.appendChild(servicePointElem);
  		  		  	  		        	
  		  		  	  		        	// Add service servicePoints Element To service ..
  		  		  	  		        	serviceElem.appendChild(servicePointsElem);
  		  		  	  		        	
  		  		  	  		        } // if (servicePointElem != null) {
  		 		  		  			} // if (servicePointsElem != null) {
  		  					} // for (ServicePoint servicePoint : servicePointsArray) {
  		  				} // if (servicePointsArray != null) {		
			
  		  				// Get Type Names ...
  		  				String[] serviceTypesArray = entry.getTypes();
  		                // A types element is added only for a non-empty array. createTypesElement
  		                // also returns null for empty input, which the null check below covers.
  		                if ((serviceTypesArray != null) && (serviceTypesArray.length > 0)) {
  		                	Element serviceTypesElem = XmlHelper.createTypesElement(doc, serviceTypesArray);
  		                	if (serviceTypesElem != null) {
  		                		serviceElem.appendChild(serviceTypesElem);  		                		
  		                	}
  		                } // if (serviceTypesArray != null) {
  		                
  	  		        	// Add service Element To services ...
  		                servicesElem.appendChild(serviceElem);
 		  			} // if (serviceElem != null) {

  				} // for(int i=0; i < this.services.size(); ++i) {
  	      			
  	  			// Add services Element To Root ...
                root.appendChild(servicesElem);
	  		} // if (servicesElem != null) {
		} // if ((this.services != null) && (!this.services.isEmpty())) {
		
		// The whole document, including the header made by createXmlDoc, is rendered to a string
		// here. The result is "" only if no document is produced.
		xml = XmlUtils.toXmlString(doc);
		
		return xml;
	} // public String toXmlString() {

	
} // public class CspProps {
