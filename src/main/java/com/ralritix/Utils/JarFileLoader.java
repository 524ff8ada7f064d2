package com.ralritix.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

////////////////////////////////////////////////////////////////////////
// JarFileLoader
// 
// A class loader to which jar files can be added, so that plug-in
// classes can be loaded from them.
////////////////////////////////////////////////////////////////////////
public class JarFileLoader extends URLClassLoader {
	public JarFileLoader(URL[] urls) {
		super(urls);
	}

	public void addFile(String path) throws MalformedURLException {
		addURL(new File(path).toURI().toURL());
	}
} // class JarFileLoader
