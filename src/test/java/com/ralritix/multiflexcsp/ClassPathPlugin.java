package com.ralritix.multiflexcsp;

import java.net.Socket;

/**
 * A plug-in for the tests, loaded from the class path: it keeps the cspProps it is handed and
 * answers a false result, with an empty header entry.
 */
public class ClassPathPlugin {
	static volatile String lastProps = null;

	public String execute(Socket client, String cspProps) {
		lastProps = cspProps;
		return "<cspResult><result>false</result><header><entry/></header></cspResult>";
	}
}
