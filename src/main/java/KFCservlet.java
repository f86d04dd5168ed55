/*
 * An HTTP servlet that treats GET and POST alike: it finds or creates the session's KFCprofile,
 * stores the current request in it, and dispatches on the path after the servlet name to one of
 * four report pages. init must run first; it opens the debug log in the webapp folder, sets its
 * level from the debug init parameter, and reads the Collector host, port and default
 * organization. The report classes call back into the servlet for logging, form parameters,
 * localized texts and Collector request lines. An unknown path, or a page whose checked result is
 * false, is logged and answered with an error page.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kfcutil.KFC_Debug;

/**
 * The report browser: serves the report pages named by the request path.
 */
public class KFCservlet extends HttpServlet
{
	public static final String DEFAULT_DEBUG_FILENAME = "kfcservlet.log";

	// Passed on to the Collector with each request; null sends none.
	public static String NativeDebug = null;

	/**
	 * Short name of the server's default time zone in its standard-time form (daylight false),
	 * fixed when the servlet object is created.
	 */
	public String	timeZoneName	= TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);

	protected String	collectorHost;
	protected int		collectorPort;
	protected String	organization;
	private String		contextPath;
	private KFC_Debug	debug;

	// ==============================================================
	// init
	// ==============================================================
	public void init( ServletConfig config ) throws ServletException
	{
		super.init( config );
		final String logID = "[KFCservlet:init] ";

		contextPath = config.getServletContext().getRealPath("/");
		// With the separator added, file names such as the debug log can be appended directly.
		if( !contextPath.endsWith(File.separator) ) {
			contextPath += File.separator;
		}
		debug = new KFC_Debug( contextPath + DEFAULT_DEBUG_FILENAME );
		String level = config.getInitParameter("debug");
		if( level != null ) {
			debug.setDebugLevel( Integer.parseInt(level) );
		}
		collectorHost = config.getInitParameter("KFC_Collector_Host");
		// A missing or non-numeric KFC_Collector_Port throws NumberFormatException from init.
		collectorPort = Integer.parseInt( config.getInitParameter("KFC_Collector_Port") );
		organization = config.getInitParameter("KFC_Organization");
		debugLog( null, 2, logID, "Collector<" + collectorHost + ":" + collectorPort +
			"> organization<" + organization + ">" );
	}

	public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
	{
		doPost( req, res );
	}

	// ==============================================================
	// doPost - dispatch on the page name
	// ==============================================================
	public void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
	{
		final String logID = "[KFCservlet:doPost] ";
		// true creates a session on the first visit, so the profile can be kept across requests.
		HttpSession session = req.getSession( true );
		KFCprofile profile = (KFCprofile)session.getAttribute( "KFCprofile" );
		if( profile == null ) {
			profile = new KFCprofile( session.getId(), organization );
			session.setAttribute( "KFCprofile", profile );
		}
		// Must run before any report is built, since reports read their parameters through the
		// profile's stored request.
		profile.setRequest( req, res );

		// getPathInfo starts with /, which substring(1) removes; with no extra path the page name
		// is empty, which falls to the error branch.
		String page = (req.getPathInfo() == null) ? "" : req.getPathInfo().substring(1);
		debugLog( profile.getSessionId(), 2, logID, "Entry: page<" + page + ">" );
		res.setContentType( "text/html" );
		PrintWriter writer = res.getWriter();
		boolean ok = true;

		if( page.equals("kfcheaderreq.html") ) {
			ok = new KFCheaderReqSM3( this, writer, profile ).writeReport( null, req.getServerName() );
		}
		else if( page.equals("kfchistorical.html") ) {
			new KFChistoricalBrowser( this, writer, profile ).writeReport( null, req.getServerName() );
		}
		else if( page.equals("kfcscriptload.html") ) {
			// String.valueOf turns a missing content type into the text null instead of a null
			// reference.
			String message = new KFCscriptLoad( String.valueOf(req.getContentType()), this, writer, profile ).processScript( req );
			writer.println( "<html><body><font face=\"arial\">" + message + "</font></body></html>" );
		}
		else if( page.equals("kfcxmlcurrentstatus.html") ) {
			KFCxmlCurrentStatus report = new KFCxmlCurrentStatus( this, writer, profile );
			String location = getFormParameter( "LOCATION", profile );
			String url = getFormParameter( "URL", profile );
			String gotoPage = getFormParameter( KFCxmlCurrentStatus.FORM_PARAM_GOTO, profile );
			// Selections are stored only when given, so a later request without them keeps the
			// earlier ones.
			if( location != null ) {
				profile.selectedLocation = location;
			}
			if( url != null ) {
				profile.selectedURL = url;
				profile.selectedURLDisplay = report.formatURLDisplay( url );
			}
			if( KFCxmlCurrentStatus.FORM_PARAM_ALERTS.equals(gotoPage) ) {
				report.getAlertsReport();
			}
			else if( ok = report.processRequest( collectorHost, collectorPort ) ) {
				if( KFCxmlCurrentStatus.FORM_PARAM_OV.equals(gotoPage) ) {
					ok = report.writeCurrentStatusReport();
				}
				else {
					// Only the XML view switches to text/xml; the overview page stays HTML.
					res.setContentType( "text/xml" );
					ok = report.writeReport( null, profile.getOrganization() );
				}
			}
		}
		else {
			ok = false;
		}

		if( !ok ) {
			debugLog( profile.getSessionId(), 1, logID, "Error: page<" + page + "> failed." );
			writer.println( "<html><body><font face=\"arial\" color=\"#CC0000\">" +
				"The page " + page + " could not be produced. See the server log.</font></body></html>" );
		}
	}

	// ==============================================================
	// debugLog
	// ==============================================================
	public void debugLog( String sessionId, int level, String logID, String msg )
	{
		// Filtering by level happens in KFC_Debug; a null sessionId leaves out the session prefix.
		debug.log( level, logID, (sessionId == null ? "" : "<" + sessionId + "> ") + msg );
	}

	public String getText( String language, String key )
	{
		// Looks up the KFCmessages bundle for the language; a missing key throws
		// MissingResourceException.
		return ResourceBundle.getBundle( "KFCmessages", new Locale(language) ).getString( key );
	}

	public String getText( String language, String key, String arg )
	{
		// arg fills the {0} placeholder of the message.
		return MessageFormat.format( getText(language, key), arg );
	}

	public String getFormParameter( String name, KFCprofile profile )
	{
		return profile.getRequest().getParameter( name );
	}

	// The deployed webapp's folder, ending in a separator.
	public String getContextPath( String sessionId )
	{
		return contextPath;
	}

	// ==============================================================
	// buildRequest - one line for the Collector, fields joined by '|'
	// ==============================================================
	public byte[] buildRequest( int payload, String location, String url, String filter,
		int scrollIdx, int scrollContinueIdx, String nativeDebug, KFCprofile profile )
	{
		final String logID = "[KFCservlet:buildRequest] ";
		// Null strings become empty fields, so there are always seven fields; payload 3, no
		// location, url u, no filter, indexes 0 and 5 and no native debug give 3||u||0|5|.
		String request = payload + "|" + (location == null ? "" : location) + "|" +
			(url == null ? "" : url) + "|" + (filter == null ? "" : filter) + "|" +
			scrollIdx + "|" + scrollContinueIdx + "|" + (nativeDebug == null ? "" : nativeDebug);
		debugLog( profile.getSessionId(), 2, logID, request );
		// The newline ends the request line; getBytes uses the platform charset.
		return (request + "\n").getBytes();
	}

	public void gotoPage( String url, KFCprofile profile ) throws ServletException, IOException
	{
		// sendRedirect needs a response that is not yet committed, so it must come before any page
		// output is flushed.
		profile.getResponse().sendRedirect( url );
	}
}
