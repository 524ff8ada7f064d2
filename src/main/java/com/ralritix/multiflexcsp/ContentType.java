package com.ralritix.multiflexcsp;

import java.util.TreeMap;
import java.util.Vector;

//
// This class holds content types. The idea is that the type for a given
// file extension can be retrieved quickly. Also, there is a set of
// content types that should be subject to text substitutions. That is,
// text files must have certain tokens replaced with real values. These
// types place those file types in a set that can be checked quickly.
//

public class ContentType
{
	/**
	 * Created on the first getInstance call and reused after that. Both tables are filled once, by
	 * the constructor.
	 */
	private static ContentType instance = null;

	private ContentType()
	{
		// Runs in the constructor, so both tables are complete before getInstance returns the
		// object.
		initialize();
	}

	public static ContentType getInstance()
	{
		if (instance == null)
		{
			instance = new ContentType();
		}
		// Every call returns the same object, so changes made to m or sv are seen by every caller.
		return instance;
	}

	//--------------------------------------------------------------------
	// Name:
	//		m
	//
	// Description:
	//		A tree map that returns a mime type when given a file extension
	//--------------------------------------------------------------------

	protected TreeMap<String, String> m
		= new TreeMap<String, String>();

	//--------------------------------------------------------------------
	// Name:
	//		sv
	//
	// Description:
	//		A vector that indicates whether the supplied content type/file
	//		extension is a type that needs to have text substitution of
	//		tags in the case of http, and server-side JavaScript tokens
	//		in the case of http.
	//--------------------------------------------------------------------

	protected Vector<String> sv
		= new Vector<String>();

	//--------------------------------------------------------------------
	// Name:
	//		getFileType
	//
	// Description:
	//		Returns the mime type of the file extension passed into the
	//		function.
	//
	// Parameters:
	//		extension			File extension in question. They can have the initial '.', or they
	//							can be just the extension. So to get the type of "foo.bar",
	//							extension variable can be either ".bar" or "bar".
	//
	// Returns:
	//		Returns the mime type, or "application/octet-stream" if unknown.
	//--------------------------------------------------------------------

	public String getFileType(String extension)
	{
		String s = null;

		// extension must not be null. The length check keeps charAt from failing on "". Only one
		// leading period is removed, so "..bar" looks up ".bar".
		if ((extension.length() > 0) && (extension.charAt(0) == '.'))
		{
			// Lookups are case-sensitive and every key is lowercase, so "JPG" is not found and
			// falls back to octet-stream.
			s = m.get(extension.substring(1));
		}
		else
		{
			s = m.get(extension);
		}

		if (s == null)
		{
			// Unknown extensions and the empty extension both end up here.
			s = "application/octet-stream";
		}

		return s;
	}

	//--------------------------------------------------------------------
	// Name:
	//		getFileTypeFromPath
	//
	// Description:
	//		Returns the mime type of the file passed into the
	//		function by the path.
	//
	// Parameters:
	//		path				Path of the file. Must end in an extension with a
	//		period deliniating the extension.
	//
	// Returns:
	//		Returns the mime type, or "application/octet-stream" if unknown.
	//--------------------------------------------------------------------

	public String getFileTypeFromPath(String path)
	{
		String extension = null;
		// Only the last period counts. For example, "archive.tar.gz" looks up "gz". A period in a
		// directory name also counts, so "dir.v1/readme" looks up "v1/readme" and falls back to
		// octet-stream.
		int lastPeriodPos = path.lastIndexOf('.');

		if (lastPeriodPos != -1)
		{
			// A path ending in '.' gives "", which is handled the same way as a path with no
			// period.
			extension = path.substring(lastPeriodPos + 1);
		}
		else
		{
			// assume no extension by default
			extension="";
		}

		return getFileType(extension);
	}

	//--------------------------------------------------------------------
	// Name:
	//		shouldSubstitute
	//
	// Description:
	//		Returns true if the supplied type is check for text substitution
	//		(var/parameter replacement), false if not.
	//
	// Parameters:
	//		type				Document/Mime type in question
	//
	// Returns:
	//		Returns true if substitution should occur, false if not.
	//--------------------------------------------------------------------

	public boolean shouldSubstitute(String type)
	{
		// Takes a MIME type string such as the one getFileType returns, not an extension. The
		// match is exact and case-sensitive.
		boolean result = false;

		if (type != null)
		{
			// Vector.contains scans the list in order, which is enough for the few entries in sv.
			result = sv.contains(type);
		}

		return result;
	}

	//--------------------------------------------------------------------
	// Name:
	//		initialize
	//
	// Description:
	//		Initialize
	//--------------------------------------------------------------------

	protected void initialize()
	{
		// populate mime types
		m.put("386", "application/octet-stream");
		// Keys are lowercase extensions without the period. A later put with the same key replaces
		// the earlier value.
		m.put("3dmf", "x-world/x-3dmf");
		m.put("7z", "application/x-7z-compressed");
		m.put("??", "application/macwriteii");
		m.put("a", "application/octet-stream");
		m.put("abs", "audio/x-mpeg");
		m.put("ada", "text/plain");
		m.put("ai", "application/postscript");
		m.put("aif", "audio/x-aiff");
		m.put("aifc", "audio/x-aiff");
		m.put("aiff", "audio/x-aiff");
		m.put("ano", "application/x-annotator");
		m.put("asm", "text/plain");
		m.put("asn", "application/astound");
		m.put("asp", "application/x-asap");
		m.put("au", "audio/basic");
		m.put("avi", "video/x-msvideo");
		m.put("axs", "application/x-olescript");
		m.put("bat", "text/plain");
		m.put("bcpio", "application/x-bcpio");
		m.put("bin", "application/octet-stream");
		m.put("bmp", "image/x-ms-bmp");
		m.put("c", "text/plain");
		m.put("cal", "image/x-cals");
		m.put("ccv", "application/ccv");
		m.put("cgm", "image/cgm");
		m.put("class", "application/octet-stream");
		m.put("cmd", "text/plain");
		m.put("cmx", "image/x-cmx");
		m.put("com", "application/octet-stream");
		m.put("cpio", "application/x-cpio");
		m.put("cpp", "text/plain");
		m.put("csh", "application/x-csh");
		m.put("css", "text/css");
		m.put("csv", "text/csv");
		m.put("cxx", "text/plain");
		m.put("d", "text/plain");
		m.put("diff", "text/plain");
		m.put("dir", "application/x-dirview");
		m.put("dll", "application/octet-stream");
		m.put("doc", "application/msword");
		m.put("docm", "application/msword");
		m.put("docx", "application/msword");
		m.put("dot", "application/msword");
		m.put("dotx", "application/msword");
		m.put("dsf", "image/x-mgx-dsf");
		m.put("dvi", "application/x-dvi");
		m.put("dwf", "drawing/x-dwf");
		m.put("dwg", "image/vnd.dwg");
		m.put("dxf", "image/vnd.dxf");
		m.put("eps", "application/postscript");
		m.put("es", "audio/echospeech");
		m.put("evy", "application/envoy");
		m.put("exe", "application/octet-stream");
		m.put("faxmgr", "application/x-fax-manager");
		m.put("faxmgrjob", "application/x-fax-manager-job");
		m.put("fif", "image/fif");
		m.put("frm", "application/x-alpha-form");
		m.put("g3f", "image/g3fax");
		m.put("gif", "image/gif");
		m.put("gtar", "application/x-gtar");
		m.put("gz", "application/gzip");
		m.put("h", "text/plain");
		m.put("hdf", "application/hdf");
		m.put("hpp", "text/plain");
		m.put("hqx", "application/mac-binhex40");
		m.put("htm", "text/html");
		m.put("html", "text/html");
		m.put("hxx", "text/plain");
		m.put("ice", "x-conference/x-cooltalk");
		m.put("icnbk", "application/x-iconbook");
		m.put("ief", "image/ief");
		m.put("igs", "application/iges");
		m.put("ins", "application/x-net-install");
		m.put("insight", "application/x-insight");
		m.put("inst", "application/x-install");
		m.put("iv", "graphics/x-inventor");
		m.put("js", "application/x-javascript");
		m.put("jpe", "image/jpeg");
		m.put("jpeg", "image/jpeg");
		m.put("jpg", "image/jpeg");
		m.put("latex", "application/x-latex");
		m.put("lcc", "application/fastman");
		m.put("lic", "application/x-enterlicense");
		m.put("js", "application/x-javascript");
		m.put("ma", "application/mathematica");
		m.put("mail", "application/x-mailfolder");
		m.put("mak", "text/plain");
		m.put("man", "application/x-troff-man");
		m.put("mbd", "application/mbedlet");
		m.put("me", "application/x-troff-me");
		m.put("mil", "image/x-cals");
		m.put("mif", "application/vnd.mif");
		m.put("mmid", "x-music/x-midi");
		m.put("mocha", "application/x-javascript");
		m.put("mov", "video/quicktime");
		m.put("movie", "video/x-sgi-movie");
		m.put("mp2a", "audio/x-mpeg-2");
		m.put("mp2v", "video/mpeg-2");
		m.put("mp4", "video/mp4");
		m.put("mpa", "audio/x-mpeg");
		m.put("mpa2", "audio/x-mpeg-2");
		m.put("mpeg", "video/mpeg");
		m.put("mpe", "video/mpeg");
		m.put("mpega", "audio/x-mpeg");
		m.put("mpg", "video/mpeg");
		m.put("mpv2", "video/mpeg-2");
		m.put("ms", "application/x-troff-ms");
		m.put("msh", "model/mesh");
		m.put("o", "application/octet-stream");
		m.put("obj", "application/octet-stream");
		m.put("oda", "application/oda");
		m.put("ods", "application/x-oleobject");
		m.put("opp", "x-form/x-openscape");
		m.put("p3d", "application/x-p3d");
		m.put("pac", "application/x-ns-proxy-autoconfig");
		m.put("pas", "text/plain");
		m.put("patch", "text/plain");
		m.put("pbm", "image/x-portable-bitmap");
		m.put("pcd", "image/x-photo-cd");
		m.put("pch", "application/octet-stream");
		m.put("pcn", "application/x-pcn");
		m.put("pdf", "application/pdf");
		m.put("pgm", "image/x-portable-graymap");
		m.put("pict", "image/x-pict");
		m.put("pl", "application/x-perl");
		m.put("png", "image/x-png");
		m.put("pnm", "image/x-portable-anymap");
		m.put("pot", "application/vnd.ms-powerpoint");
		m.put("potm", "application/vnd.ms-powerpoint");
		m.put("potx", "application/vnd.ms-powerpoint");
		m.put("pp", "application/x-ppages");
		m.put("ppages", "application/x-ppages");
		m.put("ppm", "image/x-portable-pixmap");
		m.put("pps", "application/vnd.ms-powerpoint");
		m.put("ppsx", "application/vnd.ms-powerpoint");
		m.put("ppt", "application/vnd.ms-powerpoint");
		m.put("pptx", "application/vnd.ms-powerpoint");
		m.put("ppz", "application/mspowerpoint");
		m.put("ps", "application/postscript");
		m.put("py", "text/plain");
		m.put("qt", "video/quicktime");
		m.put("ra", "application/x-pn-realaudio");
		m.put("rad", "application/x-rad-powermedia");
		m.put("ram", "application/x-pn-realaudio");
		m.put("ras", "image/x-cmu-raster");
		m.put("rgb", "image/x-rgb");
		m.put("roff", "application/x-troff");
		m.put("rtf", "application/rtf");
		m.put("s", "text/plain");
		m.put("sa", "application/octet-stream");
		m.put("sc", "application/x-showcase");
		m.put("sea", "application/x-stuffit");
		m.put("sgi-lpr", "application/x-sgi-lpr");
		m.put("sh", "application/x-sh");
		m.put("shar", "application/x-shar");
		m.put("sho", "application/x-showcase");
		m.put("show", "application/x-showcase");
		m.put("showcase", "application/x-showcase");
		m.put("sit", "application/x-stuffit");
		m.put("skp", "application/vnd.koan");
		m.put("slides", "application/x-showcase");
		m.put("snd", "audio/basic");
		m.put("spl", "application/futuresplash");
		m.put("src", "application/x-wais-source");
		m.put("svd", "application/vnd.svd");
		m.put("svf", "image/vnd.svf");
		m.put("svr", "x-world/x-svr");
		m.put("sys", "application/octet-stream");
		m.put("t", "application/x-troff");
		m.put("talk", "text/x-speech");
		m.put("tar", "application/x-tar");
		m.put("tardist", "application/x-tardist");
		m.put("tcl", "application/x-tcl");
		m.put("tex", "application/x-tex");
		m.put("texi", "application/x-texinfo");
		m.put("texinfo", "application/x-texinfo");
		m.put("text", "text/plain");
		m.put("tif", "image/tiff");
		m.put("tiff", "image/tiff");
		m.put("tr", "application/x-troff");
		m.put("txt", "text/plain");
		m.put("ustar", "application/x-ustar");
		m.put("uu", "application/octet-stream");
		m.put("v", "text/plain");
		m.put("v5d", "application/vis5d");
		m.put("vbs", "text/vbscript");
		m.put("viv", "video/vnd.vivo");
		m.put("vdo", "video/vdo");
		m.put("vox", "audio/voxware");
		m.put("vrml", "model/vrml");
		m.put("vrw", "x-world/x-vream");
		m.put("vts", "workbook/formulaone");
		m.put("wb", "application/x-inpview");
		m.put("wba", "application/x-webbasic");
		m.put("wi", "image/wavelet");
		m.put("wav", "audio/x-wav");
		m.put("wfx", "x-script/x-wfxclient");
		m.put("wkz", "application/x-wingz");
		m.put("wmv", "video/x-ms-wmv");
		m.put("wrl", "model/vrml");
		m.put("wsrc", "application/x-wais-source");
		m.put("wvr", "x-world/x-wvr");
		m.put("xbm", "image/x-xbitmap");
		m.put("xlam", "application/vnd.ms-excel");
		m.put("xls", "application/vnd.ms-excel");
		m.put("xlsb", "application/vnd.ms-excel");
		m.put("xlsm", "application/vnd.ms-excel");
		m.put("xlsx", "application/vnd.ms-excel");
		m.put("xlt", "application/vnd.ms-excel");
		m.put("xltx", "application/vnd.ms-excel");
		m.put("xml", "text/xml");
		m.put("xpm", "image/x-xpixmap");
		m.put("xwd", "image/x-xwindowdump");
		m.put("zip", "application/zip");
		m.put("ztardist", "application/x-ztardist");


		// populate substitution types
		sv.add("text/plain");
		// Only these types get token substitution. Each entry must match a value in m exactly. For
		// example, "application/x-javascript" covers both "js" and "mocha", and "text/plain"
		// covers "c", "h", "txt" and the other source extensions.
		sv.add("text/css");
		sv.add("text/csv");
		sv.add("text/html");
		sv.add("application/x-javascript");
		sv.add("application/x-perl");
		sv.add("application/x-sh");
		sv.add("text/xml");
	}

}
