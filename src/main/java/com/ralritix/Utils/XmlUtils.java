/*
 * Creates, parses, saves and queries W3C DOM documents through the standard JAXP factories, and
 * escapes plain strings for use as XML text. Both parsing paths call disableExternalEntities on
 * their factory before building a parser. Failures are logged through Debug at FATAL and not
 * thrown, so callers get null, an empty string or no change. Lookup helpers take the first match
 * that getElementsByTagName returns. Escaping runs from xmlEncode through getXmlEncoding, which
 * tries getXmlEncodingEntry first and then the letter, digit and isValidXmlChar checks.
 */
package com.ralritix.Utils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils
{
	public XmlUtils() {}

	public static Document createXmlDoc()
	{
		// Stays null if the factory cannot create a builder, and the logged error is the only sign
		// of that.
		Document doc = null;

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Create the XML document
			doc = db.newDocument();
		}
		catch (Exception e)
		{
			Debug.log(Debug.FATAL, e.toString());
		}

		return doc;
	}


	public static Document createXmlDoc(String rootNodeName)
	{
		// The root is appended straight to the empty document, so it becomes that document's only
		// child and getRootElement returns it.
		Document doc = createXmlDoc();

		// add the root node
		Element root = doc.createElement(rootNodeName);
		doc.appendChild(root);

		return doc;
	}


	public static Document createXmlDocFromString(String xml)
	{
		Document doc = null;

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity features must be set on the factory before newDocumentBuilder, because the
			// builder is configured from the factory's settings at that moment.
			disableExternalEntities(dbf);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Create the document from the String.
	        StringReader stringReader = new StringReader(xml);
	        InputSource inputSource = new InputSource(stringReader);
	        doc = db.parse(inputSource);
		}
		catch (ParserConfigurationException e)
		{
			Debug.log(Debug.FATAL, e.toString());
		}
		catch (SAXException e)
		{
			Debug.log(Debug.FATAL, e.toString());
		}
		catch (IOException e)
		{
			Debug.log(Debug.FATAL, e.toString());
		}

		// Null when the text is not well-formed or the parser cannot be configured.
		return doc;
	}


	public static Document parseFile(String path)
	{
		Document doc = null;

		try
		{
			// create document builder objects
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbf);
			DocumentBuilder db = dbf.newDocumentBuilder();

			// create Document object representing the file
			doc = db.parse(path);
			// Merging adjacent text nodes under the root lets getNodeValue's first-child read see
			// a whole run of text, unless a comment or other node splits it.
			doc.getDocumentElement().normalize();
		}
		catch (Exception e)
		{
			Debug.log(Debug.FATAL, e.toString());
		}

		return doc;
	}

	// Turn off external entity resolution where the parser supports it
	private static void disableExternalEntities(DocumentBuilderFactory dbf)
	{
		// A parser that rejects either feature makes setFeature throw, and parsing then goes ahead
		// with that parser's defaults.
		try
		{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// parser does not support these features
		}
	}

	//--------------------------------------------------------------------
	// Name:
	//		save
	//
	// Description:
	//		Save an XML document
	//
	// Input:
	//		doc			Document object representing the XML document to save
	//--------------------------------------------------------------------

	public static void save(Document doc, String path)
	{
		try
		{
			// convert the doc to xml text
			Source source = new DOMSource(doc);

			// create the file
			File file = new File(path);
			// A StreamResult built from a File writes to that path, creating or overwriting the
			// file.
			Result result = new StreamResult(file);

			// create the output file
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			// write the doc to the output file
			xformer.transform(source, result);
		}
		catch (TransformerConfigurationException exc)
		{
			Debug.log(Debug.FATAL, exc.toString());
		}
		catch (TransformerException exc)
		{
			Debug.log(Debug.FATAL, exc.toString());
		}

	}

	//--------------------------------------------------------------------
	// Name:
	//		getRootElement
	//
	// Description:
	//		Returns the top parent of the document
	//
	// Input:
	//		doc			xml doc object
	//
	// Returns:
	//		Root element of the document
	//--------------------------------------------------------------------
	public static Element getRootElement(Document doc)
	{
		return doc.getDocumentElement();
	}


	public static Element getChildElement(Element element, String childElementName)
	{
		Element childElement = null;

		// getElementsByTagName searches all descendants in document order, so a deeper element
		// with this name can be returned ahead of a direct child.
		NodeList nodeList = element.getElementsByTagName(childElementName);

		// item(0) gives null when no element matches.
		childElement = (Element)nodeList.item(0);

		return childElement;
	}


	public static String getNamedAttributeValue(Node node, String attributeName)
	{
		String value = null;
		// Only element nodes have attributes, so for other node types the map is null and so is
		// the result.
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null)
		{
			Node attributeNode = attributes.getNamedItem(attributeName);
			if (attributeNode != null)
			{
				value = attributeNode.getNodeValue();
			}
		}
		return value;
	}


	/**
	 * For an element, only the first child is read, so text preceded by a comment or split across
	 * children comes back partial. An empty element and node types other than element and text
	 * give null.
	 */
	public static String getNodeValue(Node node)
	{
		String s = null;
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			Node firstChild = node.getFirstChild();
			if (firstChild != null)
			{
				s = firstChild.getNodeValue();
			}
		}
		else if (node.getNodeType() == Node.TEXT_NODE)
		{
			s = node.getNodeValue();
		}

		return s;
	}


	public static int getNamedAttributeValueInt(Node node, String attributeName)
	{
		// -1 is returned both when the attribute is missing and when its value really is -1; text
		// that is not a whole number makes parseInt throw NumberFormatException out of this
		// method.
		int result = -1;
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null)
		{
			Node attributeNode = attributes.getNamedItem(attributeName);
			if (attributeNode != null)
			{
				String value = attributeNode.getNodeValue();
				if (value != null)
				{
					result = Integer.parseInt(value);
				}
			}
		}
		return result;
	}


	public static Node getChildNode(Node node, String childNodeName)
	{
		Node childNode = null;
		// The cast throws ClassCastException if node is not an element.
		Element element = (Element)node;

		NodeList nodeList = element.getElementsByTagName(childNodeName);

		childNode = nodeList.item(0);

		return childNode;
	}


	public static String getChildNodeValue(Node node, String childNodeName)
	{
		String value = null;

		Node childNode = getChildNode(node, childNodeName);

		if (childNode != null)
		{
			value = childNode.getNodeValue();
			// An element's node value is always null under DOM, so elements fall back to
			// getTextContent, which joins all descendant text: for <a>x<b>y</b></a> it gives "xy".
			if (value == null)
			{
				value = childNode.getTextContent();
			}
		}

		return value;
	}

	public static boolean getChildNodeBooleanValue(Node node, String childNodeName, boolean defaultValue)
	{
		boolean value = defaultValue;
		String s = getChildNodeValue(node, childNodeName);
		if (s != null)
		{
			// Only a case-insensitive "true" sets true, so "false", "1" or "yes" leave the
			// default: with default true, "false" still returns true.
			if (s.equalsIgnoreCase("true"))
			{
				value = true;
			}
		}

		return value;
	}

	public static String toXmlString(Document doc)
	{
		// Starts empty so that a failed transform returns "" rather than null.
		String xml = "";

		try
		{

            DOMSource domSource = new DOMSource(doc);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            transformer.transform(domSource, sr);
            xml = sw.toString();

		}
		catch (TransformerConfigurationException e)
		{
			Debug.log(Debug.FATAL, e.toString());
		}
		catch (TransformerException e)
		{
			Debug.log(Debug.FATAL, e.toString());
		}

		return xml;
	}


	public static boolean addChildElement(Element parent, String name, String value)
	{

		boolean result = false;
		// Returns false and adds nothing when any argument is null or the parent belongs to no
		// document.
		if ((parent != null) && (name != null) && (value != null))
		{

			Document doc = parent.getOwnerDocument();
			if (doc != null)
			{
				Element elem = doc.createElement(name);
				if (elem != null)
				{

					Text t = doc.createTextNode(value);

					if (t != null)
					{
						elem.appendChild(t);
						parent.appendChild(elem);
						result = true;
					}
				}
			}
		}

		return result;
	}

	public static boolean addChildElement(Element parent, String name, int value)
	{
		// For example, 42 is stored as the text "42".
		String s = Integer.toString(value);

		return addChildElement(parent, name, s);
	}

	public static void addTextToNode(Node parent, String str)
	{
		Document doc = parent.getOwnerDocument();

		// A Document node has no owner document, so passing the document itself adds nothing.
		if (doc != null)
		{
			Node textNode = doc.createTextNode(str);

			if (textNode != null)
			{
				parent.appendChild(textNode);
			}
		}
	}

	/**
	 * Punctuation that getXmlEncoding copies unchanged, besides letters and digits.
	 */
	public static final String validXmlChars = " !$'()*+,-./:;=?@_~";

	protected static boolean isValidXmlChar(char c)
	{
		boolean result = false;

		//
		// this could be more efficient, but for the time being
		// it will do
		//
		for (int i = 0; ((!result) && (i < validXmlChars.length()));
			 i++)
		{
			if (validXmlChars.charAt(i) == c)
			{
				result = true;
			}
		}

		return result;
	}

	protected static String getXmlEncodingEntry(char c)
	{
		// An empty result tells getXmlEncoding that the character has no named entity.
		String s = "";

		switch (c)
		{
			case '<':
				s = "&lt;";
				break;

			case '>':
				s = "&gt;";
				break;

			case '&':
				s = "&amp;";
				break;

			case '"':
				s = "&quot;";
				break;

			case '\'':
				s = "&apos;";
				break;
		}

		return s;
	}

	protected static String getXmlEncoding(char c)
	{
		StringBuffer sb = new StringBuffer();
		String s = getXmlEncodingEntry(c);

		// The entity table is checked first, so the apostrophe becomes "&apos;" even though
		// validXmlChars lists it.
		if ((s != null) && (s.length() > 0))
		{
			sb.append(s);
		}
		else if ((c >= 'A') && (c <= 'Z'))
		{
			sb.append(c);
		}
		else if ((c >= 'a') && (c <= 'z'))
		{
			sb.append(c);
		}
		else if ((c >= '0') && (c <= '9'))
		{
			sb.append(c);
		}
		else if (isValidXmlChar(c))
		{
			sb.append(c);
		}
		else
		{
			// Every remaining character becomes a hex character reference with at least two
			// digits: a newline (10) gives "&#x0A;", 'é' gives "&#xE9;", and '#', missing from
			// validXmlChars, gives "&#x23;".
			s = String.format("&#x%02X;", (int)c);
			sb.append(s);
		}

		return sb.toString();
	}


	public static String xmlEncode(String inputString)
	{
		StringBuffer sb = new StringBuffer();

		if ((inputString != null) && inputString.toLowerCase(Locale.ENGLISH).contains("deverl"))
		{
			System.err.println("here");
		}

		// Null input gives "". For example, "a<b" becomes "a&lt;b".
		if (inputString != null)
		{
			// Each char is encoded on its own, so "a b#" becomes "a b&#x23;".
			for (int i = 0; i < inputString.length(); i++)
			{
				char c = inputString.charAt(i);
				String s = getXmlEncoding(c);

				if (s.length() > 0)
				{
					sb.append(s);
				}
			}
		}

		return sb.toString();
	}

	//
	// Create an encoded string in which any non-ASCII character is
	// encoded into its hex value
	//
	public static String xmlEncodeNonAscii(String inputString)
	{
		StringBuffer sb = new StringBuffer();

		if (inputString != null)
		{
			for (int i = 0; i < inputString.length(); i++)
			{
				char c = inputString.charAt(i);
				int x = c;
				String s;

				// Only characters above 0x7F are converted, so markup characters such as '<' and
				// '&' pass through unchanged; "café" becomes "caf&#xE9;".
				if (x > 0x007F)
				{
					s = String.format("&#x%02X;", x);
					sb.append(s);
				}
				else
				{
					sb.append(c);
				}
			}
		}

		return sb.toString();
	}
}
