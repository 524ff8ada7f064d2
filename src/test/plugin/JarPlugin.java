import java.net.Socket;

/**
 * A plug-in for the tests that is not on the class path: the tests compile it and pack it into
 * a jar in the test root's plugins folder. It answers the root's www/page.html, the root read
 * from the cspProps it is handed.
 */
public class JarPlugin {
	public String execute(Socket client, String cspProps) {
		String root = cspProps.substring(cspProps.indexOf("<rootDir>") + 9, cspProps.indexOf("</rootDir>"));
		return "<cspResult><result>true</result><finished>false</finished>"
				+ "<header><banner>HTTP/1.1 200 OK</banner><entry>Content-Type:text/html</entry></header>"
				+ "<dataPath>" + root + "/www/page.html</dataPath></cspResult>";
	}
}
