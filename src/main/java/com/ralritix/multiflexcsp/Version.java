package com.ralritix.multiflexcsp;

/**
 * The Multiflex Version Class
 * 
 * The Version class is a simple class used to retrieve the Multiflex version
 * 
 */
public class Version {

	/**
	 * The multiflexcsp version string
	 */
	protected static String myVersion = "2011.04.29.01";

} // public class Version {
