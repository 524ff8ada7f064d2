/*
 * Serves one HTTP connection: run reads the request header, dispatches on the method, and closes
 * the socket in a finally block. A GET goes first to any configured plug-in whose URL prefix
 * matches. It then tries the built-in "/_$" routes, which cover file reads, service selection and
 * listing, version and terminate. Anything left is forwarded to the currently selected device
 * service. PUT, POST and DELETE either append to, write or delete files below www/data, or relay
 * the request to the selected service. Handlers share the service stored in config, which
 * handleSetService changes, and a static one-permit semaphore that makes USB device exchanges from
 * all threads run one at a time.
 */
package com.ralritix.multiflexcsp;

import com.ralritix.Comm.CommFactory;
import com.ralritix.Comm.CommIntf;
import com.ralritix.Comm.UsbComm;
import com.ralritix.Print.PrintUtils;
import com.ralritix.Utils.Debug;
import com.ralritix.Utils.HtmlCoder;
import com.ralritix.Utils.HttpHeader;
import com.ralritix.Utils.JarFileLoader;
import com.ralritix.Utils.Language;
import com.ralritix.Utils.Utils;
import com.ralritix.Utils.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance serves one accepted socket; run closes that socket when it finishes, so an instance
 * cannot serve a second request.
 */
public class ConnectionThread implements Runnable {
    /**
     * The socket is handed over here; run reads the request from it and closes it, so the caller
     * must not use it afterwards.
     */
    public ConnectionThread(Socket s) {
        socket = s;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        Debug.log(Debug.VERBOSE, "ConnectionThread.run() starting");
        // readHeader has to run before getHeader, since the method, URL and banner read below, and
        // every handler, come from the parsed header.
        ClientConnection client = new ClientConnection(socket);
        client.readHeader();
        HttpHeader header = client.getHeader();
        String request = header.getRequest();
        // Naming the thread after the request banner makes concurrent requests tell-apart in logs
        // and thread dumps.
        Thread.currentThread().setName(header.getBanner());
        try {
            // Methods are matched case-insensitively; any other method, such as HEAD or OPTIONS,
            // matches no branch and the socket is closed without a response.
            if (request.equalsIgnoreCase("GET")) {
                handleGet(client);
            }
            else
                if (request.equalsIgnoreCase("PUT")) {
                    handlePut(client);
                }
                else
                    if (request.equalsIgnoreCase("POST")) {
                        handlePost(client);
                    }
                    else
                        if (request.equalsIgnoreCase("DELETE")) {
                            handleDelete(client);
                        }
        } finally {
            // The finally runs even when a handler throws, so the socket is released on every
            // path; the isClosed check skips closing a socket that is already closed, and a
            // failing close is only logged.
            try {
                if (!socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException exc) {
                Debug.log(Debug.WARNING, exc.toString());
            }
        }
        Debug.log(Debug.VERBOSE, "ConnectionThread.run() exiting");
    }

    protected void handleGet(ClientConnection client) {
        // Plug-ins are consulted before any built-in route, so a plug-in prefix such as
        // "/_$/version" would take that URL away from the built-in handler.
        PluginEntry[] handlers = config.getPlugins();
        HttpHeader header = client.getHeader();
        String url = header.getUrl();
        boolean handled = false;
        Debug.log(Debug.VERBOSE, "handleGet enter. url = " + url);
        for (int i = 0; i < handlers.length; i++) {
            PluginEntry entry = handlers[i];
            Vector<String> urlPrefixes = entry.getUrlPrefixes();
            for (int j = 0; j < urlPrefixes.size(); j++) {
                String s = urlPrefixes.get(j);
                // The handled flag lets only the first matching prefix run a plug-in, taking
                // plug-ins in array order and then prefixes in order; the loops keep iterating but
                // do nothing more. The return value of executePlugin is not needed because it
                // sends its own 404 on failure.
                if (!handled && url.startsWith(s)) {
                    executePlugin(entry, client);
                    handled = true;
                }
            }
        }
        if (!handled) {
            // Built-in routes are startsWith tests tried in order. For example
            // "/_$/www/index.html" goes to file reading, while "/_$/service/Lab.html" reaches
            // handleSetService because it starts with "/_$/service".
            if (url.startsWith(relativeFileAccess)) {
                handleReadFileRelative(client);
                handled = true;
            }
            else
                if (url.startsWith(selectDevice)) {
                    handleSelectDevice(client);
                    handled = true;
                }
                else
                    if (url.startsWith(selectDevice2)) {
                        handleSelectDevice(client);
                        handled = true;
                    }
                    else
                        if (url.startsWith(setServiceString)) {
                            handleSetService(client);
                            handled = true;
                        }
                        else
                            if (url.startsWith(enumServicesString)) {
                                handleEnumServices(client);
                                handled = true;
                            }
                            else
                                if (url.startsWith(linkPadXmlRequestString)) {
                                    handleLinkPadXmlRequest(client);
                                    handled = true;
                                }
                                else
                                    if (url.startsWith(versionString)) {
                                        String body = Version.myVersion + "\n";
                                        // Content-Length is taken from client.getDataLength, the
                                        // same helper every built-in text response here uses to
                                        // size its body.
                                        int contentLength = client.getDataLength(body);
                                        String s = "HTTP/1.1 200 OK\r\n"
                                                + "Cache-Control: no-cache\r\n"
                                                + "Content-Type: text/plain\r\n"
                                                + "Content-Length: " + Integer.toString(contentLength) + "\r\n"
                                                + "Connection: close" + "\r\n"
                                                + "\r\n";
                                        client.sendData(s);
                                        client.sendData(body);
                                        handled = true;
                                    }
                                    else
                                        if (url.startsWith(controlTerminate) && !Proxy.isLocalHost(socket)) {
                                            // Only this machine may stop the daemon
                                            client.send404();
                                            handled = true;
                                        }
                                    else
                                        if (url.startsWith(controlTerminate)) {
                                            // Only requests from the local host reach this branch;
                                            // the page is sent before System.exit(0) ends the
                                            // whole process, which also ends every other
                                            // connection still being served.
                                            String body = "<html>\n"
                                                    + "<head><title>Server Terminated</title></head>\n"
                                                    + "<body style=\"background-color:lightyellow\">\n"
                                                    + "<br />\n"
                                                    + "<br />\n"
                                                    + "<h1 style=\"color:red; text-align:center\">Server Terminated!<h1>\n"
                                                    + "</body>\n"
                                                    + "</html>\n";
                                            int contentLength = client.getDataLength(body);
                                            String s = "HTTP/1.1 200 OK\r\n"
                                                    + "Cache-Control: no-cache\r\n"
                                                    + "Content-Type: text/html\r\n"
                                                    + "Content-Length: " + Integer.toString(contentLength) + "\r\n"
                                                    + "Connection: close" + "\r\n"
                                                    + "\r\n";
                                            client.sendData(s);
                                            client.sendData(body);
                                            // System.exit does not return, so handled is never set
                                            // on this path and the lines after it do not run.
                                            System.exit(0);
                                        }

        }
        if (!handled) {
            // Whatever no plug-in or built-in route claimed is treated as a request for the
            // selected device. handleServiceGet returns false only when it has sent nothing, and
            // that case gets the 404 below.
            handled = handleServiceGet(client);
        }
        if (!handled) {
            client.send404();
            handled = true;
        }

        Debug.log(Debug.VERBOSE, "handleGet exit. url = " + url);
    }

    protected void handlePut(ClientConnection client) {
        Debug.log(Debug.VERBOSE, "handlePut: enter");
        HttpHeader header = client.getHeader();
        String url = header.getUrl();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // getPayload fills bos with the request body. PUT needs a successful read and at least one
        // byte, otherwise the reply is 404. Paths under "/_$/www" append to a file, and all other
        // URLs are relayed with the body to the selected service.
        boolean bret = client.getPayload(bos);
        if (bret && bos.size() > 0) {
            if (url.startsWith(relativeFileAccess)) {
                byte[] b = bos.toByteArray();
                handleRelativeFilePut(client, b);
            }
            else {
                byte[] b = bos.toByteArray();
                handleServicePpdRequest(client, b);
            }
        }
        else {
            client.send404();
        }
        Debug.log(Debug.VERBOSE, "handlePut: exit");
    }

    protected void handlePost(ClientConnection client) {
        Debug.log(Debug.VERBOSE, "handlePost: enter");
        HttpHeader header = client.getHeader();
        String url = header.getUrl();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean bret = client.getPayload(bos);
        // The rules match handlePut, but under "/_$/www" the body replaces the file's contents
        // instead of being appended.
        if (bret && bos.size() > 0) {
            if (url.startsWith(relativeFileAccess)) {
                byte[] b = bos.toByteArray();
                handleRelativeFilePost(client, b);
            }
            else {
                byte[] b = bos.toByteArray();
                handleServicePpdRequest(client, b);
            }
        }
        else {
            client.send404();
        }
        Debug.log(Debug.VERBOSE, "handlePost: exit");
    }

    protected void handleDelete(ClientConnection client) {
        Debug.log(Debug.VERBOSE, "handleDelete: enter");
        HttpHeader header = client.getHeader();
        String url = header.getUrl();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean bret = client.getPayload(bos);
        // DELETE only needs the body read to succeed, unlike PUT and POST, so an empty body is
        // accepted and, outside "/_$/www", is relayed as is.
        if (bret) {
            if (url.startsWith(relativeFileAccess)) {
                byte[] b = bos.toByteArray();
                handleRelativeFileDelete(client, b);
            }
            else {
                byte[] b = bos.toByteArray();
                handleServicePpdRequest(client, b);
            }
        }
        else {
            client.send404();
        }
        Debug.log(Debug.VERBOSE, "handleDelete: exit");
    }

    protected boolean handleServiceGet(ClientConnection client) {
        boolean handled = false;
        HttpHeader reqHdr = client.getHeader();
        String uri = config.getService();
        // The target is the service currently stored in config, which handleSetService updates. A
        // null interface gets a 404 and is reported as handled, so handleGet does not send a
        // second 404.
        CommIntf ci = CommFactory.newDeviceInterface(uri);
        if (ci == null) {
            client.send404();
            return true;
        }
        // Only interfaces whose runtime class is exactly UsbComm take the semaphore; other device
        // types run without waiting.
        boolean isUsb = (ci.getClass() == UsbComm.class);
        boolean didAcquireSemaphore = false;

        if (isUsb) {
            try {
                Debug.log(Debug.VERBOSE, "Waiting for USB");
                // The static semaphore has one permit, so USB exchanges from every connection
                // thread run one at a time. didAcquireSemaphore records that this call owns the
                // permit, so it is released exactly once below.
                usbSemaphore.acquire();
                Debug.log(Debug.VERBOSE, "Got USB!");
                didAcquireSemaphore = true;
            } catch (InterruptedException exc) {
                // An interrupted wait leaves no permit held, so the method answers 404 and returns
                // without releasing anything.
                Debug.log(Debug.WARNING, exc.toString());
                client.send404();
                return true;
            }
        }
        if (ci != null) {
            // open is tried with no path, then with "/ews", then with "/custom"; the first success
            // stops the later attempts, and if all three fail nothing is sent and false is
            // returned.
            boolean bret = ci.open();
            if (!bret) {
                bret = ci.open("/ews");
            }
            if (!bret) {
                bret = ci.open("/custom");
            }
            if (bret) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                HttpHeader responseHeader = new HttpHeader();
                // getResource fills bos with the body and responseHeader with the device's status
                // and headers; the client's request header is passed through unchanged.
                bret = ci.getResource(reqHdr, bos, responseHeader);
                if (!bret) {
                    Debug.log(Debug.FATAL, "ci.getResource() failed!");
                }
                if (bret) {
                    // Connection: close is added because run closes the socket after this single
                    // response.
                    responseHeader.addEntry("Connection", "close");
                    String hdrString = responseHeader.toString();
                    // On a non-OK status only the header is relayed and the collected body is
                    // dropped; either way the request counts as handled.
                    if (responseHeader.isStatusOk()) {
                        byte[] theDataBytes = bos.toByteArray();
                        client.sendData(hdrString);
                        client.sendData(theDataBytes);
                        handled = true;
                    }
                    else {
                        client.sendData(hdrString);
                        handled = true;
                    }
                }
                // close runs only after a successful open, and before the permit is released, so
                // the device is closed before another thread can take it.
                ci.close();
            }
        }
        // The early returns above all happen before any permit is held, so this is the only
        // release needed.
        if (didAcquireSemaphore) {
            usbSemaphore.release();
            Debug.log(Debug.VERBOSE, "Released USB");
        }
        return handled;
    }

    /**
     * Relays a PUT, POST or DELETE to the selected service. It writes the original request header,
     * then the body, then reads back a response header. bret tracks the first failure; any
     * failure, including a null interface, ends in one 404 after the device is closed and the
     * permit released.
     */
    protected void handleServicePpdRequest(ClientConnection client, byte[] b) {
        boolean bret = false;
        HttpHeader reqHeader = client.getHeader();
        String uri = config.getService();
        CommIntf ci = CommFactory.newDeviceInterface(uri);
        // ci may be null here, so the USB test checks it first; a null interface skips straight to
        // the 404 at the end.
        boolean isUsb = (ci != null && ci.getClass() == UsbComm.class);
        boolean didAcquireSemaphore = false;

        if (isUsb) {
            try {
                Debug.log(Debug.VERBOSE, "Waiting for USB");
                usbSemaphore.acquire();
                Debug.log(Debug.VERBOSE, "Got USB!");
                didAcquireSemaphore = true;
            } catch (InterruptedException exc) {
                Debug.log(Debug.WARNING, exc.toString());
                client.send404();
                return;
            }
        }
        if (ci != null) {
            bret = ci.open();
            if (bret) {
                String reqString = reqHeader.toString();
                bret = ci.write(reqString);
                if (bret) {
                    // Write payload
                    if (b != null && b.length > 0) {
                        // The body write counts as successful only when the returned count equals
                        // the array length; for example, 1024 bytes written of a 2048-byte body
                        // fails the request.
                        bret = ci.write(b) == b.length;
                    }
                    if (bret) {
                        HttpHeader rspHeader = new HttpHeader();
                        // readResponse is passed null in place of a body sink, and only rspHeader
                        // is sent on, so the client receives headers alone.
                        bret = ci.readResponse(null, rspHeader);
                        if (bret) {
                            rspHeader.addEntry("Connection", "close");
                            String rspString = rspHeader.toString();
                            client.sendData(rspString);
                        }
                    }
                }
                ci.close();
            }
        }
        if (didAcquireSemaphore) {
            usbSemaphore.release();
            Debug.log(Debug.VERBOSE, "Released USB");
        }
        // The 404 is sent after close and release, so no USB permit is held while the client is
        // answered.
        if (!bret) {
            client.send404();
        }
    }

    /**
     * Writes the request body as the full contents of a file below www/data. For root "/opt/csp"
     * and URL "/_$/www/data/a/b.txt", substring(4) yields "www/data/a/b.txt", giving
     * /opt/csp/www/data/a/b.txt. That passes the check, /opt/csp/www/data/a is created if missing,
     * and Utils.writeFile stores the bytes.
     */
    protected void handleRelativeFilePost(ClientConnection client, byte[] payload) {
        HttpHeader reqHeader = client.getHeader();
        String url = reqHeader.getUrl();
        // The prefix test on the raw URL is only a first filter; the canonical check below
        // decides, because segments such as ".." are resolved only there.
        if (url.startsWith(relativeFileAccess + "/data")) {
            // Writes are restricted to /data
            String relativePath = url.substring(4); // relative should skip /
                                                    // _$ but leave the first
                                                    // www
            String rootDir = config.getRoot();
            // Resolving against the root works because substring(4) keeps the leading "www"
            // segment in the relative path.
            File f = new File(rootDir, relativePath);
            // resolvesUnder compares canonical paths, so "/_$/www/data/../../conf.xml" resolves to
            // root/conf.xml and is refused with 404.
            if (!resolvesUnder(new File(rootDir, "www"), "data", f)) {
                Debug.log(Debug.INFO, "Prevented write. url = " + url);
                client.send404();
                return;
            }
            String targetDir = f.getParent();
            File f2 = new File(targetDir);
            if (!f2.exists()) {
                // Missing parent folders at any depth are created before the write, so a POST can
                // introduce new subfolders under data.
                f2.mkdirs();
            }
            String filePath = f.getAbsolutePath();
            boolean bret = Utils.writeFile(filePath, payload);
            if (bret) {
                // Success is an empty 200 reply with Content-Length 0.
                String hdr = "HTTP/1.1 200 OK\r\n" + "Connection: close\r\n" + "Content-Length: 0\r\n\r\n";
                client.sendData(hdr);
            }
            else {
                Debug.log(Debug.WARNING, "Write failed. url = " + url);
                client.send404();
            }
        }
        else {
            Debug.log(Debug.INFO, "Prevented write. url = " + url);
            client.send404();
        }
    }

    /**
     * Uses the same URL and path checks as handleRelativeFilePost, but Utils.appendFile adds the
     * body to the end of the file, and no parent folders are created here.
     */
    protected void handleRelativeFilePut(ClientConnection client, byte[] payload) {
        HttpHeader reqHeader = client.getHeader();
        String url = reqHeader.getUrl();
        if (url.startsWith(relativeFileAccess + "/data")) {
            // Writes are restricted to /data
            String relativePath = url.substring(4); // relative should skip /
                                                    // _$ but leave the first
                                                    // www
            String rootDir = config.getRoot();
            File f = new File(rootDir, relativePath);
            if (!resolvesUnder(new File(rootDir, "www"), "data", f)) {
                Debug.log(Debug.INFO, "Prevented update. url = " + url);
                client.send404();
                return;
            }
            String filePath = f.getAbsolutePath();
            boolean bret = Utils.appendFile(filePath, payload);
            if (bret) {
                String hdr = "HTTP/1.1 200 OK\r\n" + "Connection: close\r\n" + "Content-Length: 0\r\n\r\n";
                client.sendData(hdr);
            }
            else {
                Debug.log(Debug.WARNING, "File append failed. url = " + url);
                client.send404();
            }
        }
        else {
            Debug.log(Debug.INFO, "Prevented update. url = " + url);
            client.send404();
        }
    }

    /**
     * Uses the same path checks as the write handlers and deletes the resolved file, ignoring the
     * body. File.delete returns false for a missing path or a non-empty directory, and that
     * becomes a 404.
     */
    protected void handleRelativeFileDelete(ClientConnection client, byte[] payload) {
        HttpHeader reqHeader = client.getHeader();
        String url = reqHeader.getUrl();
        if (url.startsWith(relativeFileAccess + "/data")) {
            // Deletes are restricted to /data
            String relativePath = url.substring(4); // relative should skip /
                                                    // _$ but leave the first
                                                    // www
            String rootDir = config.getRoot();
            File f = new File(rootDir, relativePath);
            if (!resolvesUnder(new File(rootDir, "www"), "data", f)) {
                Debug.log(Debug.INFO, "Prevented write. url = " + url);
                client.send404();
                return;
            }
            boolean bret = f.delete();
            if (bret) {
                String hdr = "HTTP/1.1 200 OK\r\n" + "Connection: close\r\n" + "Content-Length: 0\r\n\r\n";
                client.sendData(hdr);
            }
            else {
                Debug.log(Debug.WARNING, "Write failed. url = " + url);
                client.send404();
            }
        }
        else {
            Debug.log(Debug.INFO, "Prevented write. url = " + url);
            client.send404();
        }
    }

    protected void handleReadFileRelative(ClientConnection client) {
        HttpHeader header = client.getHeader();
        String url = header.getUrl();
        if (url.startsWith(relativeFileAccess)) {
            String relativeFilePath = url.substring(relativeFileAccess.length());
            String root = config.getRoot();
            File f1 = new File(root, "www");
            File file = new File(f1, relativeFilePath);
            // With an empty prefix the canonical path must start with www plus a separator, so a
            // URL resolving to www itself, or to anything above it, is refused.
            if (!resolvesUnder(f1, "", file)) {
                client.send404();
                return;
            }
            handleReadFile(client, file.getAbsolutePath());
        }
        else {
            client.send404();
        }
    }

    /**
     * Sends a regular file with 200 and a type derived from its path by ContentType. Types
     * ContentType marks for substitution pass through Language.substitute first. Content-Length
     * comes from the bytes after substitution, since substitution can change their size. A missing
     * path, a directory, or a null read gives 404.
     */
    protected void handleReadFile(ClientConnection client, String path) {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            ContentType contentType = ContentType.getInstance();
            Language lang = Language.getInstance();
            String type = contentType.getFileTypeFromPath(file.getAbsolutePath());
            byte[] arr = Utils.readFile(file.getAbsolutePath());
            if (arr != null) {
                if (contentType.shouldSubstitute(type)) {
                    arr = lang.substitute(arr);
                }
                String response = "HTTP/1.1 200 OK\r\n"
                        + "Content-Length: "
                        + arr.length
                        + "\r\n"
                        + "Content-Type: " + type + "\r\n"
                        + "Cache-Control: no-cache\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                client.sendData(response);
                client.sendData(arr);
            }
            else {
                client.send404();
            }
        }
        else {
            client.send404();
        }
    }

    protected void handleSelectDevice(ClientConnection client) {
        // Lists every printer and additional service as links to "/_$/service/<name>.html", which
        // routes to handleSetService. A service "Lab" becomes a link to "/_$/service/Lab.html"
        // with the text "Lab.html". With no services the reply is 404.
        ServiceEntry[] allServices = getAllServices();
        String htmlDocPre = "<html>";
        String htmlTitlePre = "<head><title>";
        String htmlTitlePost = "</title></head>";
        String htmlBodyPre = "<body>";
        String htmlPromptPre = "<p>";
        String htmlPromptPost = "</p>";
        String htmlLinkPre = "<p><a href=\"";
        String htmlLinkURLEnd = "\">";
        String htmlLinkPost = "</a></p>";
        String htmlBodyPost = "</body>";
        String htmlDocPost = "</html>";

        if (allServices != null && allServices.length > 0) {

            String doc = htmlDocPre;
            doc = doc + htmlTitlePre + "Select Service" + htmlTitlePost;
            doc = doc + htmlBodyPre;
            doc = doc + htmlPromptPre + "Please select on of the following services:" + htmlPromptPost;
            for (ServiceEntry e : allServices) {
                String name = e.getName();
                name = name + ".html";
                String url = "/_$/service/" + name;
                doc = doc + htmlLinkPre + url + htmlLinkURLEnd + name + htmlLinkPost;
            }
            doc = doc + htmlBodyPost;
            doc = doc + htmlDocPost;

            int contentLength = client.getDataLength(doc);
            String header = "HTTP/1.1 200 OK\r\n"
                    + "Cache-Control: no-cache\r\n"
                    + "Content-Type: text/html;charset=utf-8\r\n"
                    + "Content-Length: " + Integer.toString(contentLength) + "\r\n"
                    + "Connection: close" + "\r\n"
                    + "\r\n";
            client.sendData(header);
            client.sendData(doc);

        }
        else {
            client.send404();
        }

    }

    protected String serviceNameFromUrl(String url) {
        String s = null;
        // The URL is expected to start with "/_$/service/". For "/_$/service/Lab.html?x=1" this
        // yields "Lab.html", the query is cut at the first '?', and after decoding the name
        // becomes "Lab".
        String encodedName = url.substring(12); // 12 = strlen(/_$/service/)
        int pos = encodedName.indexOf('?');
        if (pos != -1) {
            encodedName = encodedName.substring(0, pos);
        }
        s = HtmlCoder.decodeToUTF8(encodedName);
        if (s.endsWith(".html")) {
            // String.replace removes every ".html" in the name, not only the trailing one.
            s = s.replace(".html", "");
        }
        return s;
    }

    protected void handleSetService(ClientConnection client) {
        HttpHeader header = client.getHeader();
        String url = header.getUrl();
        // The URL's service name is turned into a URI, a confirmation page is sent, and then the
        // URI is stored as the selected service. A null or empty name sends no response.
        String serviceName = serviceNameFromUrl(url);
        String doc = "";
        String htmlDocPre = "<html>";
        String htmlTitlePre = "<head><title>";
        String htmlTitlePost = "</title></head>";
        String htmlBodyPre = "<body>";
        String htmlPromptPre = "<P>";
        String htmlPromptPost = "</P>";
        String htmlMsgPre = "<P><B>";
        String htmlMsgPost = "</B></P>";
        String htmlBodyPost = "</body>";
        String htmlDocPost = "</html>";
        if (serviceName != null && serviceName.length() > 0) {
            // The name is looked up with "www"; when nothing is found, the name itself is used as
            // the URI.
            String uri = config.getServiceUri(serviceName, "www");
            if (uri == null || uri.length() == 0) {
                uri = serviceName;
            }
            Language lang = Language.getInstance();
            // The heading is localized through Language and falls back to "You Specified" when the
            // id has no text.
            String s = lang.getStringFromId("CSP_YOU_SPECIFIED");
            if (s == null || s.length() == 0) {
                s = "You Specified";
            }
            doc = doc + htmlDocPre;
            doc = doc + htmlTitlePre + s + htmlTitlePost;
            doc = doc + htmlBodyPre;
            doc = doc + htmlPromptPre + s + htmlPromptPost;
            // The URI is XML-encoded before it is placed in the page.
            doc = doc + htmlMsgPre + XmlUtils.xmlEncode(uri) + htmlMsgPost;
            doc = doc + htmlBodyPost;
            doc = doc + htmlDocPost;
            int contentLength = client.getDataLength(doc);
            // This reply uses an HTTP/1.0 status line, while the other built-in responses here use
            // HTTP/1.1.
            String hdr = "HTTP/1.0 200 OK\r\n"
                    + "Content-Type: text/html;charset=utf-8\r\n"
                    + "Content-Length: " + Integer.toString(contentLength) + "\r\n"
                    + "Cache-Control: no-cache\r\n"
                    + "Connection: close\r\n"
                    + "\r\n";
            client.sendData(hdr);
            client.sendData(doc);
            // The store happens after the reply is sent. Later calls to config.getService return
            // this URI, and handleServiceGet, handleServicePpdRequest and executePlugin all read
            // that value.
            config.setService(uri);
        }
    }

    protected void handleEnumServices(ClientConnection client) {
        // Builds a serviceList root with one service element per entry. Each holds a name, the
        // service points, and a types element when types exist. Newline and space text nodes are
        // added only to indent the output. A null or empty list writes no response here, and run
        // then closes the socket.
        ServiceEntry[] services = getAllServices();

        if (services != null) {
            if (services.length > 0) {
                Document doc = XmlUtils.createXmlDoc("serviceList");
                if (doc != null) {
                    Element rootElement = XmlUtils.getRootElement(doc);
                    if (rootElement != null) {
                        XmlUtils.addTextToNode(rootElement, "\n");
                        for (ServiceEntry e : services) {
                            Element serviceElem = doc.createElement("service");
                            if (serviceElem != null) {
                                XmlUtils.addTextToNode(serviceElem, "\n    ");
                                String serviceName = e.getName();
                                XmlUtils.addChildElement(serviceElem, "name", serviceName);
                                XmlUtils.addTextToNode(serviceElem, "\n    ");

                                ServicePoint[] servicePointArray = e.getServicePoints();
                                for (ServicePoint servicePoint : servicePointArray) {
                                    // Each service point gets its own servicePoints wrapper, so a
                                    // service with two points produces two servicePoints siblings;
                                    // empty id, url and uri values are left out.
                                    Element servicePointsElem = doc.createElement("servicePoints");
                                    if (servicePointsElem != null) {
                                        Element servicePointElem = doc.createElement("servicePoint");
                                        if (servicePointElem != null) {

                                            String id = servicePoint.getId();
                                            if (id != null && id.length() > 0) {
                                                XmlUtils.addChildElement(servicePointElem, "id", id);
                                            }

                                            String url = servicePoint.getUrl();
                                            if (url != null && url.length() > 0) {
                                                XmlUtils.addChildElement(servicePointElem, "homeUrl", url);
                                            }

                                            String uri = null;
                                            // For printers the URI comes from PrintUtils rather
                                            // than the service point. A printer URI containing
                                            // "usb", in any case, gets "/ews" appended for the
                                            // "www" point, the same path handleServiceGet tries on
                                            // its second open attempt. Lowercasing with
                                            // Locale.ENGLISH keeps the match independent of the
                                            // default locale.
                                            if (PrintUtils.isPrinter(serviceName)) {
                                                uri = PrintUtils.getPrinterUri(serviceName, id);
                                                if (uri != null && uri.toLowerCase(Locale.ENGLISH).contains("usb") && id.equalsIgnoreCase("www")) {
                                                    uri += "/ews";
                                                }
                                            }
                                            else {
                                                uri = servicePoint.getUri();
                                            }

                                            if (uri != null && uri.length() > 0) {
                                                XmlUtils.addChildElement(servicePointElem, "uri", uri);
                                            }

                                            servicePointsElem.appendChild(servicePointElem);
                                            serviceElem.appendChild(servicePointsElem);
                                        }
                                    }
                                }

                                String[] types = e.getTypes();
                                if (types != null && types.length > 0) {
                                    Element typesElem = doc.createElement("types");
                                    if (typesElem != null) {
                                        XmlUtils.addTextToNode(typesElem, "\n      ");
                                        for (String s : types) {
                                            XmlUtils.addChildElement(typesElem, "type", s);
                                            XmlUtils.addTextToNode(typesElem, "\n    ");
                                        }
                                        serviceElem.appendChild(typesElem);
                                    }
                                    XmlUtils.addTextToNode(serviceElem, "\n  ");
                                }
                                XmlUtils.addTextToNode(rootElement, "  ");
                                rootElement.appendChild(serviceElem);
                                XmlUtils.addTextToNode(rootElement, "\n");
                            }
                        }
                    }
                }
                // Serialization happens once, after all services are appended, and the whole
                // document is sent in one reply.
                String xml = XmlUtils.toXmlString(doc);
                sendXml(client, xml);
            }
        }
    }

    /**
     * Sends an XML body as UTF-8 text/xml with no-cache; its length comes from getDataLength, as
     * with the other text replies.
     */
    protected void sendXml(ClientConnection client, String xml) {
        int contentLength = client.getDataLength(xml);
        String hdr = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: text/xml;charset=utf-8\r\n"
                + "Content-Length: " + Integer.toString(contentLength) + "\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        client.sendData(hdr);
        client.sendData(xml);
    }

    protected void handleLinkPadXmlRequest(ClientConnection client) {
        PrintUtils pi = PrintUtils.getInstance();
        // The reply has a "cepia" root with one hasPrinters element, "true" when
        // getFilteredPrinters returns at least one entry and "false" otherwise. No reply is
        // written if the document cannot be created.
        ServiceEntry[] printers = pi.getFilteredPrinters();
        boolean hasPrinters = printers.length > 0;
        Document doc = XmlUtils.createXmlDoc("cepia");
        if (doc != null) {
            Element root = XmlUtils.getRootElement(doc);
            XmlUtils.addChildElement(root, "hasPrinters", hasPrinters ? "true" : "false");
            sendXml(client, XmlUtils.toXmlString(doc));
        }
    }

    /**
     * Loads the plug-in class from the jar at root/plugins/<path>, or through the system class
     * loader when the entry has no path. It creates an instance with the no-argument constructor
     * and calls execute(Socket, String). The arguments are the client socket and a CspProps XML
     * holding the client URL, the selected service and every service. It returns true once execute
     * returns without a reflective exception; otherwise it sends a 404 and returns false.
     */
    protected boolean executePlugin(PluginEntry entry, ClientConnection client) {
        boolean result = false;
        String rootDir = config.getRoot();
        Class c = null;
        if (entry.getPath() != null) {
            File f = new File(new File(rootDir, "plugins"), entry.getPath());
            if (f.exists() && f.isFile()) {
                // A new JarFileLoader is made on each call, so the plug-in class is loaded afresh
                // for every request and its static state is not shared between requests.
                JarFileLoader jfl = new JarFileLoader(new URL[] {});
                String jarPath = f.getAbsolutePath();
                try {
                    jfl.addFile(jarPath);
                    c = jfl.loadClass(entry.getClassName());
                } catch (MalformedURLException e) {
                    Debug.log(Debug.FATAL, e.toString());
                } catch (Exception e) {
                    Debug.log(Debug.FATAL, e.toString());
                }
            }
        }
        else {
            ClassLoader scl = ClassLoader.getSystemClassLoader();
            try {
                String className = entry.getClassName();
                c = scl.loadClass(className);
            } catch (ClassNotFoundException e) {
                Debug.log(Debug.FATAL, e.toString());
            }
        }

        if (c != null) {
            try {
                Object plugin = c.newInstance();
                // A plug-in must declare a public execute method taking exactly a Socket and a
                // String; without it, NoSuchMethodException leads to the 404 below.
                Method m = c.getMethod("execute", new Class[] { Socket.class, String.class });
                CspProps props = new CspProps();
                props.setClientUrl(client.getHeader().getUrl());
                String currentService = config.getService();
                if (currentService != null) {
                    props.setService(currentService);
                }
                ServiceEntry[] services = getAllServices();
                for (ServiceEntry e : services) {
                    props.addService(e);
                }
                String s = props.toXmlString();
                Socket clientSocket = client.getSocket();
                // The plug-in gets the socket itself and may write its own reply; a CspResult
                // reporting finished means this method sends nothing more.
                Object[] pluginArgs = new Object[] { clientSocket, s };
                String resultXml = (String) m.invoke(plugin, pluginArgs);
                CspResult cspResult = new CspResult(resultXml);
                if (!cspResult.isFinished()) {
                    if (cspResult.getResult()) {
                        String dataPath = cspResult.getDataPath();
                        byte[] contents = cspResult.getData();
                        if (contents != null) {
                            ContentType contentType = ContentType.getInstance();
                            String type = contentType.getFileTypeFromPath(dataPath);
                            if (contentType.shouldSubstitute(type)) {
                                Language lang = Language.getInstance();
                                contents = lang.substitute(contents);
                            }
                            HttpHeader header = cspResult.getHeader();
                            // Content-length is replaced because substitution may change the body
                            // size; a 100-byte template that grows to 130 bytes must be sent with
                            // 130.
                            header.removeEntry("Content-length");
                            header.addEntry("Content-length", contents.length);
                            client.sendData(header.toString());
                            client.sendData(contents);
                        }
                        else {
                            // Without data, the header string the plug-in produced is relayed as
                            // is.
                            String headerString = cspResult.getHeaderString();
                            client.sendData(headerString);
                        }
                    }
                    else {
                        client.send404();
                    }
                }
                // This is set even when the plug-in reported failure and a 404 was already sent,
                // so the block below does not send a second one.
                result = true;
            } catch (NoSuchMethodException e) {
                Debug.log(Debug.FATAL, e.toString());
            } catch (InvocationTargetException e) {
                Debug.log(Debug.FATAL, e.toString());
            } catch (IllegalAccessException e) {
                Debug.log(Debug.FATAL, e.toString());
            } catch (InstantiationException e) {
                Debug.log(Debug.FATAL, e.toString());
            }
        }
        // Only failures to load, create or invoke the plug-in reach this point with result false.
        if (!result) {
            // The plug-in could not be loaded or run
            client.send404();
        }

        return result;
    }

    /**
     * Canonical paths resolve "." and "..", so the test uses the real location. The prefix follows
     * a separator: base /srv/www with prefix "data" requires paths starting with "/srv/www/data".
     * An IOException during resolution counts as outside.
     */
    private static boolean resolvesUnder(File base, String prefix, File f) {
        try {
            String basePath = base.getCanonicalPath();
            String path = f.getCanonicalPath();
            return path.startsWith(basePath + File.separator + prefix);
        } catch (IOException exc) {
            Debug.log(Debug.WARNING, exc.toString());
            return false;
        }
    }

    /**
     * Printers come first, then additional services; with 2 printers and 3 additional entries the
     * array has 5 slots, printers in slots 0 and 1. Both source arrays must be non-null, since
     * their lengths size the result.
     */
    ServiceEntry[] getAllServices() {
        ServiceEntry[] services = null;
        int index = 0;
        PrintUtils pu = PrintUtils.getInstance();
        ServiceEntry[] printers = pu.getFilteredPrinters();
        ServiceEntry[] additional = config.getAdditionalServices();
        services = new ServiceEntry[printers.length + additional.length];
        for (ServiceEntry e : printers) {
            services[index] = e;
            index++;
        }
        for (ServiceEntry e : additional) {
            services[index] = e;
            index++;
        }
        return services;
    }

    /**
     * URL prefixes of the built-in routes. They are matched with startsWith, so longer URLs and
     * query strings still match; for example "/_$/version?x=1" reaches the version reply.
     */
    protected final String relativeFileAccess = "/_$/www";
    protected final String controlTerminate = "/_$/control/terminate";
    protected final String versionString = "/_$/version";
    protected final String selectDevice = "/_$/select-service.html";
    protected final String selectDevice2 = "/_$/selectService.html";
    protected final String setServiceString = "/_$/service";
    protected final String enumServicesString = "/_$/enum/services";
    protected final String linkPadXmlRequestString = "/_$/linkpad.xml";
    /**
     * Static, so this one permit is shared by every instance in the process.
     */
    private static Semaphore usbSemaphore = new Semaphore(1);
    protected Socket socket = null;
    /**
     * Each instance takes its config from Config.getInstance when it is constructed; the selected
     * service and the root folder used by the handlers come from it.
     */
    protected Config config = Config.getInstance();

    @SuppressWarnings("unused")
    private ConnectionThread() {
    }

}
