package com.ralritix.multiflexcsp;

import java.util.Vector;

/**
 * The Plugin Entry Container Class
 *
 *
 */
public class PluginEntry {

	/**
	 * Plugin Entry Constructor
	 */
	public PluginEntry()
		{
			// urlPrefixes is created here so addUrlPrefix never sees a null list. The name, class
			// name and path stay null until their setters are called.
			this.urlPrefixes = new Vector<String>();

		} // public PluginEntry()



	/**
	 * Method setName sets the handler's name
	 *
	 * @param handlerName          is the plugin handler name
	 */
	public void setName(String handlerName)
		{
			this.name = handlerName;
		} // public void setName(String)

		/**
		 * Method getName gets the handler's name
		 *
		 * @return   Returns the plugin handler name
		 */
	public String getName()
		{
			return this.name;
		} // public String getName()



	/**
	 * Method addUrlPrefix adds an URL prefix which will cause the handler to be invoked
	 *
	 * @param prefix The URL prefix which will trigger execution of the plugin handler
	 */
	public void addUrlPrefix(String prefix)
		{
			// Prefixes are not de-duplicated, so adding the same prefix twice stores it twice.
			this.urlPrefixes.add(prefix);
		} // public void addUrlPrefix(String)

	/**
	 * Method getUrlPrefixes gets the URL prefixes which will call the plugin handler
	 *
	 * @return Returns the list of URL prefixes which will call the plugin handler
	 */
	public Vector<String> getUrlPrefixes()
		{
			// This is the live vector, not a copy. Changes made by the caller alter this entry's
			// prefixes directly.
			return this.urlPrefixes;
		} // public Vector<String> getUrlPrefixes() {




	/**
	 * Method setClassName specifies the fully-qualified class name for the handler
	 *
	 * @param handlerClassString  The fully-qualified class name:
	 * 					NameSpace.ClassName
	 */
	public void setClassName(String handlerClassString)
		{
			this.className = handlerClassString;
		}

	/**
	 * Method getClassName gets the handler class name (i.e. What must be instantiated)
	 *
	 * @return   Returns the handler class name.
	 */
	public String getClassName()
		{
			return this.className;
		} // public String getClassName() {



	/**
	 * Method getPath gets the path where this plugin is located
	 *
	 * @return   Returns the path
	 */
	public String getPath()
		{
			return this.path;
		} // public String getPath() {

	/**
	 * Method setPath sets the path where the plugin lies (i.e. directory, jar, etc.)
	 *
	 * @param classPath   pathSpec e.g. ../lib/someplugin
	 */
	public void setPath(String classPath)
		{
			this.path = classPath;

		} // public void setPath(String classPath) {


	// Data Members ...
	protected String			name			= null;
	protected Vector<String>	urlPrefixes		= null;
	protected String			className		= null;		// class name
	protected String			path			= null;
}
