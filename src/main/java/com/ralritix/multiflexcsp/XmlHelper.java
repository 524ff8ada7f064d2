package com.ralritix.multiflexcsp;

import com.ralritix.Utils.XmlUtils;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XmlHelper Class
 * 
 * The XmlHelper class provides some misc. XML helper functions
 * used throughout multiflexcsp
 * 
 */
public class XmlHelper {

	/**
	 * Retrieves the array of "types" from the Node that represent the type names
	 *
	 * @param node The XML Node From Which to Retrieve Type(s)
	 * @return Returns an array of type names
	 */
	public static String[] getTypesArray(Node node) {
		// The cast throws ClassCastException when the node is not an Element. Nodes returned by
		// getElementsByTagName, as passed from CspProps, are always Elements.
		return getTypesArray((Element) node);
	}
	

	/**
	 * Retrieves the array of "types" from the XML <code>element</code> Node that represent the type names
	 *
	 * @param element The XML element from which to retrieve Type(s)
	 * @return Returns an array of "type" names
	 */
	public static String[] getTypesArray(Element element) {
		// The result defaults to a zero-length array, so callers never receive null. This covers
		// the case where there is no types child.
		String[] types = new String[0];
		
  		// Create Vector Of Types ...
		Vector<String> typesVector = null;

		// Get the serviceTypes ...
		Element serviceTypesElement = XmlUtils.getChildElement(element, "types");
		if (serviceTypesElement != null) {
			
		    // Get Any "Type" Children ...
			NodeList typesNodeList = serviceTypesElement.getElementsByTagName("type");
			// Type elements at any depth under types are matched. Null values are skipped, so the
			// result can be shorter than the number of type nodes.
			if (typesNodeList != null) {

				// Process Each Type Node ...
				int typesNodeListLength	= typesNodeList.getLength();
				typesVector = new Vector<String>();		
				for (int typeNumber=0; typeNumber < typesNodeListLength; ++typeNumber) {
					Node typeNode 	= typesNodeList.item(typeNumber);
					if (typeNode != null) {
						String typeName = XmlUtils.getNodeValue(typeNode);
						if (typeName != null) {
							typesVector.add(typeName);
						}
					}				
				} // for (int typeNumber=0; typeNumber < typesNodeListLength; ++typeNumber) {
				
				// Create standardized array ...
				types = typesVector.toArray(new String[0]);
			
			} // if (typesNodeList != null) {
		} // if (serviceTypesElement != null) {
		
		return types;
	} // public static String[] getTypesArray(Element element) {
	
		
	/**
	 * Builds a "types" element from an array of string names
	 *
	 * @param doc The document within which to build the "types" element
	 * @param typesArray The array of string type names
	 * @return Returns the "types" element, or null if there is nothing to build
	 */
	public static Element createTypesElement(Document doc, String[] typesArray) {
		Element typesElement = null;
		// Returns null for a null document or a null or empty array, so callers must check the
		// result before calling appendChild.
		if ((doc != null) && (typesArray != null) && (typesArray.length > 0)) {
			typesElement = doc.createElement("types");
			for (String serviceType : typesArray) {
				XmlUtils.addChildElement(typesElement, "type", serviceType);
			}
		}
		return typesElement;
	}
	
	
} // public class XmlHelper  {
