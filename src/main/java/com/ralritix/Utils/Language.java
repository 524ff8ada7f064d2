package com.ralritix.Utils;

import com.ralritix.multiflexcsp.Config;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Language - represents the contents of the language directory.
 * 
 * The intent is that this class will be a singleton. Use the getInstance()
 * method to get an instance.
 * 
 * This class loads the configured language text and makes it available to the
 * rest of the program. It also provides a substitution mechanism for replacing
 * macros and language text in html/javascript/etc files.
 * 
 */
public class Language {
	//------------------------------------------------------------------------------
	// Singleton pattern support
	//------------------------------------------------------------------------------
	private Language() {
		// A later string with an id already in the map overwrites the earlier value.
		strings = new TreeMap<String, String>();
	}

	/**
	 * Created on the first call; every caller shares the same strings map.
	 */
	public static Language getInstance()
	{
		if(instance == null) {
			instance = new Language();
		}
		return instance;
	}

	//------------------------------------------------------------------------------
	// String loading methods
	//------------------------------------------------------------------------------

	//------------------------------------------------------------------------------
	// getLangDir
	// 
	// Returns the language directory based on what is in the WWW directory and
	// what the system locale is set for. This method does Locale and System 
	// dependent stuff.
	//------------------------------------------------------------------------------
	public String getLangDir() {
		// Lookup order for a fr_CA locale under the config root: "fr-CA", then "fr", then "en".
		// Returns an absolute path, or null if none is a directory.
		String langDir = null;

		Locale locale = Locale.getDefault();
		Config config = Config.getInstance();
		String rootDir = config.getRoot();
		File f;

		// first, try country...
		langDir = locale.getLanguage() + "-" + locale.getCountry();
		f = new File(rootDir, langDir);

		if(f.exists() && f.isDirectory()) {
			langDir = f.getAbsolutePath();
		} else {
			// try just language
			langDir = locale.getLanguage();
			f = new File(rootDir, langDir);

			if(f.exists() && f.isDirectory()) {
				langDir = f.getAbsolutePath();
			} else {
				// default -- English
				langDir = "en";
				f = new File(rootDir, langDir);
				if(f.exists() && f.isDirectory()) {
					langDir = f.getAbsolutePath();
				} else {
					langDir = null;
				}
			}
		}
		return langDir;
	}

	/**
	 * Adds to the existing map without clearing it. A false result does not mean nothing loaded:
	 * every string with both attributes is still stored.
	 */
	public boolean loadStrings() {
		boolean result = true;
		String langDir = getLangDir();
		if(langDir != null) {
			File stringsFile = new File(langDir, "strings.xml");
			if(stringsFile.exists() && stringsFile.isFile()) {
				Document doc = XmlUtils.parseFile(stringsFile.getAbsolutePath());
				if(doc != null) {
					Element rootElement = XmlUtils.getRootElement(doc);
					if(rootElement != null) {
						NodeList nodeList = rootElement.getElementsByTagName("string");
						if(nodeList != null) {
							for(int i=0; i < nodeList.getLength(); i++) {
								Node node = nodeList.item(i);
								String id = XmlUtils.getNamedAttributeValue(node, "id");
								String value = XmlUtils.getNamedAttributeValue(node, "value");

								if(id != null && value != null) {
									strings.put(id, value);
								} else {
									Debug.log(Debug.FATAL, "Couldn't get id or value");
									result = false;
								}
							} // for i
						} else {
							Debug.log(Debug.FATAL, "Couldn't get strings array");
							result = false;
						}
					} else {
						Debug.log(Debug.FATAL, "Couldn't get root element!");
						result = false;
					}
				} else {
					Debug.log(Debug.FATAL, "Couldn't parse: " + stringsFile.getAbsolutePath());
					result = false;
				}
			} else {
				Debug.log(Debug.FATAL, "strings.xml doesn't exist in: " + langDir);
				result = false;
			}
		} else {
			Debug.log(Debug.FATAL, "Couldn't determine the language directory!");
			result = false;
		}
		return result;
	}

	/**
	 * Look up the id in the hash table and return the corresponding
	 * string value. If the id is not found or there is another error,
	 * return null.
	 */
	public String getStringFromId(String id) {
		return strings.get(id);
	}

	/**
	 * Macros are replaced first, so tags of the IDs or IDr kind inside a macro value are expanded
	 * in the second pass. IDm tags inside language strings are left as they are.
	 */
	public byte[] substitute(byte[] input) {
		byte[] result;

		// [^-]+ lets no '-' appear between the prefix and the closing "-->", so ids cannot contain
		// a dash.
		result = substitute("<!--#cspi IDm [^-]+-->", input);
		if(result != null) {
			result = substitute("<!--#cspi ID[sr] [^-]+-->", result);
		}

		return result;
	}

	/**
	 * This method does substitution of HTML, javascript, and other files.
	 *
	 * - IDm = Macro
	 * - IDs = Language string
	 * - IDr = Root directory (clients are encouraged to specify URLs which
	 *   are absolute, so we won't build a mechanism to replace all /'s with the
	 *   Root directory.
	 * 
	 * The other strings represent the various language strings found in the
	 * language directory.
	 *
	 * The things to be replaced are in the form: <!--#cspi IDs Disconnect -->
	 * 
	 * Or more generally: <!--#cspi {IDs,IDm,IDr,...} id -->
	 */
	protected byte[] substitute(String patternString, byte[] input) {
		byte[] result = null;
		// Decoded as UTF-8, as the result below is encoded.
		String text = new String(input, StandardCharsets.UTF_8);
		String output = "";
		Config conf = Config.getInstance();
		Language lang = Language.getInstance();

		// The pattern we want to match with is specified from the outside. We
		// do it this way so that this class remains generic.
		// 
		// Here we force regionGroup to 1 - we do this because we are not doing 
		// multiple nested pattern matches and we do not care about how the 
		// data we are loading is encoded (html, javascript, etc).
		String newPatternString = "(" + patternString + "){1}";
		Pattern pattern = Pattern.compile(newPatternString);

		// matcher
		// Here are preparing to match each instance of the pattern we found
		// above.
		Matcher matcher = pattern.matcher(text);
		int index = 0;
		StringPair pair = null;
		String initialString = null;
		String tag = null;
		// find(index) resets the matcher and searches from index, so replaced text is never
		// rescanned in the same pass.
		while(matcher.find(index)) {
			// First, pick up the string that is before this tag
			initialString = text.substring(index, matcher.start());
			output += initialString;

			// Next, retrieve the perceived tag. We never keep the whole tag -
			// we always do a replacement if we are capable. If we are not, we 
			// keep the tag in its original form.
			tag = text.substring(matcher.start(), matcher.end());

			// Do any detailed pattern matching here to get the parts that are
			// relevant
			pair = parseComment(tag);
			if(pair != null) {
				if(pair.type != null && pair.id != null) {

					// Check to see if this is a macro
					String value = null;
					if(pair.type.equals("IDm")) {
						// CSP_CURRENT_PORT comes from the configured port; every other macro name
						// goes to getMacroValue.
						if(pair.id.equals("CSP_CURRENT_PORT")) {
							value = Integer.toString(conf.getPort());
						} else {
							value = conf.getMacroValue(pair.id);
						}
					} else if(pair.type.equals("IDs")) {
						value = lang.getStringFromId(pair.id);
					} else if(pair.type.equals("IDr")) {
						value = conf.getRoot();
					}

					// An unknown id keeps the original tag, so it passes through to the output
					// unchanged.
					if(value != null) {
						output += value;
					} else {
						output += tag;
					}
				} else {
					// Either type or id was null... keep the tag
					output += tag;
				}
			} else {
				// Not much we can do here... we couldn't parse the tag properly
				// so just keep it.
				output += tag;
			}

			// Skip over the stuff we just processed
			index = matcher.end();
		} // while

		if(index < text.length()) {
			output += text.substring(index);
		}

		// Output is empty only when the input was empty; in that case the same array is returned.
		if(output.length() > 0) {
			try {
				result = output.getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				Logger.getLogger(Language.class.getName()).log(Level.SEVERE, null,
					ex);
			}
		} else {
			// The output string was empty so just return the original.
			result = input;
		}
		return result;
	}

	/**
	 * This method is dealing with the contents of a whole matched tag
	 * such as "<!--#cspi IDs id -->". Parsing starts right after the
	 * "<!--#cspi" prefix.
	 */
	protected StringPair parseComment(String s) {
		StringPair p = null;
    // 9 is the length of "<!--#cspi", so scanning starts just after the prefix.
    int pos1 = 9;
    int pos2;

		// Skip over any white space
    while(s.charAt(pos1) == ' ' || s.charAt(pos1) == '\t') pos1++;

		// Look for .*[whitespace].*[whitespace].*
    pos2 = s.indexOf(' ', pos1);

		if(pos2 != -1) {
			String type = s.substring(pos1, pos2);

			// Skip over any whitespace again
			pos1 = pos2;
			while(s.charAt(pos1) == ' ' || s.charAt(pos1) == '\t') pos1++;

			// Look for .*[whitespace].*$
			pos2 = s.indexOf(' ', pos1);
			if(pos2 != -1) {
				String id = s.substring(pos1, pos2);
				p = new StringPair(type, id);
			}
		}
		return p;
	}

	/**
	 * Something to hold a pair of strings
	 */
	protected class StringPair {
		public String type;
		public String id;

		public StringPair() {
			type = "";
			id = "";
		}

		public StringPair(String t, String i) {
			type = t;
			id = i;
		}
	} // class StringPair

	//------------------------------------------------------------------------------
	// Protected member variables
	//------------------------------------------------------------------------------
	protected TreeMap<String, String> strings = null;

	//------------------------------------------------------------------------------
	// Singleton pattern support member variable
	//------------------------------------------------------------------------------
	private static Language instance = null;
} // class Language
