/*
 * Base of the report pages. The constructor fixes the report period as HOURS hours (default 24)
 * ending now, takes the database receiver from the servlet context attribute KFC_DB, and keeps the
 * HOURS value in queryString so that paging links carry the same period. A subclass implements
 * writeReport from the shared writers: writeHeader opens the HTML document, the body, action
 * buttons, index bar and footnote follow, and writeTrailer closes it. mapData parses the
 * Collector's pipe-separated answer into a KFCcurrentStatusData, which
 * writeCurrentStatusReportCall renders.
 */
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import lordaria.KFC_Database;

/**
 * The base of the report pages: the report period, and the parts every page writes.
 */
public abstract class KFCreport
{
	/**
	 * Derived from the literal, so it is 10.
	 */
	public static final int SCRIPT_TAG_LEN = "kfcscript:".length();
	public static final String IMAGE_DIR = "/candlebrowser/images/";

	KFCservlet		servletMain;
	PrintWriter		writer;
	KFCprofile		profile;
	KFC_Database	connection;			// the receiver, for the database data

	protected String	sessionId		= null;
	protected String	queryString		= null;		// keeps the report period in links
	protected String	indexBar		= null;
	protected String	helpURL			= null;
	protected int		reportInterval	= 24;		// hours
	protected long		periodStart;
	protected long		periodEnd;

	// ==============================================================
	// constructor - the report period is the HOURS (default 24) up to now
	// ==============================================================
	public KFCreport( KFCservlet servletMain, PrintWriter writer, KFCprofile profile )
	{
		final String logID = "[KFCreport:KFCreport] ";
		this.servletMain = servletMain;
		this.writer = writer;
		this.profile = profile;
		this.sessionId = profile.getSessionId();
		// A receiver must be stored under KFC_DB in the servlet context before any report is
		// built.
		this.connection = (KFC_Database)servletMain.getServletContext().getAttribute("KFC_DB");

		String hours = servletMain.getFormParameter( "HOURS", profile );
		if( hours != null ) {
			// A non-numeric HOURS throws NumberFormatException out of the constructor.
			this.reportInterval = Integer.parseInt( hours );
		}
		this.periodEnd = System.currentTimeMillis();
		// 3600000L makes the product a long; for HOURS=24 the start lies 86,400,000 ms before now.
		this.periodStart = this.periodEnd - this.reportInterval * 3600000L;
		this.queryString = "HOURS=" + this.reportInterval;
		servletMain.debugLog( this.sessionId, 2, logID, this.queryString );
	}

	public abstract boolean writeReport( byte[] requestedReportParams, String serverName );

	// The start of the report period as CandleTime.
	public String getPeriodStartTime()
	{
		// The millisecond start is turned into seconds, truncated to int, then converted by the
		// receiver.
		return this.connection.CandleTime( (int)(this.periodStart / 1000) );
	}

	public void writeHeader( String headExtra, String headerTitle, String reportTitle, String timestamp )
	{
		this.writer.println("<html><head><title>" + headerTitle + "</title>" +
			(headExtra == null ? "" : headExtra) + "</head>");
		this.writer.println("<body bgcolor=\"#FFFFFF\">");
		this.writer.println("<table width=\"100%\"><tr>");
		this.writer.println("<td><font color=\"#3333CC\" face=\"arial\" size=\"4\"><b>" + reportTitle + "</b></font></td>");
		if( timestamp != null ) {
			this.writer.println("<td align=\"right\"><font color=\"#3333CC\" face=\"arial\" size=\"2\">" + timestamp + "</font></td>");
		}
		this.writer.println("</tr></table>");
	}

	public void writeFootnote( String note, String note2, int granularity )
	{
		this.writer.println("<p><font color=\"#3333CC\" face=\"arial\" size=\"1\">" + note +
			(note2 == null ? "" : "<br>" + note2) + "<br>" + granularity + " entries on a page.</font></p>");
	}

	// Refresh, and a FIND form that requests the same view again.
	public void writeActionButtons()
	{
		final String logID = "[KFCreport:writeActionButtons] ";
		this.servletMain.debugLog( this.sessionId, 2, logID, null );

		HttpServletRequest req = this.profile.getRequest();
		String link = req.getRequestURI();
		Enumeration names = req.getParameterNames();
		while( names.hasMoreElements() ) {
			String name = (String)names.nextElement();
			if( !name.equals("FIND") && !name.equals("BIDX") ) {
				// Every request parameter except FIND and BIDX is carried over, so Refresh and
				// Find keep the current selection but drop the page index and the find text; the
				// first parameter adds ? and later ones &amp;.
				link += (link.indexOf('?') < 0 ? "?" : "&amp;") + name + "=" + URLEncoder.encode( req.getParameter(name) );
			}
		}
		// encodeURL can add the session id, so the link keeps the session when cookies are off.
		link = this.profile.getResponse().encodeURL( link );
		this.writer.println("<form method=\"post\" action=\"" + link + "\">");
		this.writer.println("<a href=\"" + link + "\"><font face=\"arial\" size=\"2\">Refresh</font></a>&nbsp;&nbsp;");
		this.writer.println("<input type=\"text\" name=\"FIND\" size=\"30\"> <input type=\"submit\" value=\"Find\">");
		this.writer.println("</form>");
	}

	public void writeTrailer()
	{
		this.writer.println("</body></html>");
	}

	// ==============================================================
	// buildIndexBar - Top/Prev/Next/Bottom links; none when all entries fit on one page
	// ==============================================================
	public void buildIndexBar( int bIndex, int topIdx, String reportURL, String link, int granularity )
	{
		// topIdx is the number of entries; when they fit on one page, indexBar is set to null and
		// no bar is built.
		if( topIdx <= granularity ) {
			this.indexBar = null;
			return;
		}
		// Start index of the last page: for 45 entries with 20 on a page, (44 / 20) * 20 = 40.
		int last = ((topIdx - 1) / granularity) * granularity;
		String base = "/KFCservlet/" + reportURL + "?" + link + "&amp;" + this.queryString + "&amp;BIDX=";
		// Prev is held at 0 and Next at last, so with bIndex 40 and 20 on a page, Next still
		// points to 40.
		this.indexBar = "<font face=\"arial\" size=\"2\">" +
			barLink( base, 0, "Top" ) + " | " +
			barLink( base, Math.max(0, bIndex - granularity), "Prev" ) + " | " +
			barLink( base, Math.min(last, bIndex + granularity), "Next" ) + " | " +
			barLink( base, last, "Bottom" ) + "</font>";
	}

	private String barLink( String base, int bIndex, String label )
	{
		return "<a href=\"" + this.profile.getResponse().encodeURL(base + bIndex) + "\">" + label + "</a>";
	}

	// Drop the ?query and #anchor of a URL.
	public String trimURLquery( String url )
	{
		int end = url.length();
		if( url.indexOf('?') >= 0 ) end = url.indexOf('?');
		// Cuts at whichever of ? and # comes first, so a/b#x?y gives a/b.
		if( url.indexOf('#') >= 0 && url.indexOf('#') < end ) end = url.indexOf('#');
		return url.substring( 0, end );
	}

	// Drop a leading http:// or https://.
	public String removeHTTPtag( String url )
	{
		if( url.regionMatches(true, 0, "http://", 0, 7) ) return url.substring(7);
		if( url.regionMatches(true, 0, "https://", 0, 8) ) return url.substring(8);
		return url;
	}

	// A cell with the time in seconds, its background by band: 1, 5, 15 seconds, more.
	public void writeCellWithBackgroundImage( int type, double seconds, String meterGap )
	{
		// Each band includes its upper bound: 1.0 s is good, 1.01 s fair, 15.0 s poor, anything
		// above 15 bad.
		String image = (seconds <= 1.0) ? "rsp_good.gif" : (seconds <= 5.0) ? "rsp_fair.gif" :
			(seconds <= 15.0) ? "rsp_poor.gif" : "rsp_bad.gif";
		this.writer.println("<td align=\"center\" nowrap background=\"" + IMAGE_DIR + image + "\">" +
			"<font color=\"#000099\" face=\"arial\" size=\"2\">" + new DecimalFormat("0.00").format(seconds) + "</font></td>");
	}

	// ==============================================================
	// mapData - the Collector's answer rc|appSrvCt|appSrvProbCt|srvCt|srvProbCt|netProbCt
	// ==============================================================
	public int mapData( byte[] response, KFCcurrentStatusData statusData, int payload )
	{
		final String logID = "[KFCreport:mapData] ";
		// trim drops the line end and padding around the answer before it is split.
		String answer = new String( response ).trim();
		this.servletMain.debugLog( this.sessionId, 2, logID, "payload=" + payload + " answer<" + answer + ">" );
		// For "0|10|2|8|1|0" this sets appSrvCt 10, appSrvProbCt 2, srvCt 8, srvProbCt 1 and
		// netProbCt 0, then returns 0.
		String[] field = answer.split( "\\|" );
		try {
			statusData.appSrvCt = Integer.parseInt( field[1] );
			statusData.appSrvProbCt = Integer.parseInt( field[2] );
			statusData.srvCt = Integer.parseInt( field[3] );
			statusData.srvProbCt = Integer.parseInt( field[4] );
			statusData.netProbCt = Integer.parseInt( field[5] );
			statusData.dataSet = true;
			// The return code is parsed last, so a non-numeric first field still leaves the counts
			// set and dataSet true while -1 is returned.
			return Integer.parseInt( field[0] );
		}
		catch( RuntimeException e ) {
			this.servletMain.debugLog( this.sessionId, 1, logID, "Error: " + e );
			return -1;
		}
	}

	// The overview page: the problem percentages and their counts.
	public void writeCurrentStatusReportCall( KFCcurrentStatusData statusData )
	{
		writeHeader( null, "Current Status", "Current Status", null );
		this.writer.println("<center><table border=1 cellspacing=0>");
		writeStatusRow( "Application server problems", statusData.appSrvProbCt, statusData.appSrvCt );
		writeStatusRow( "Server problems", statusData.srvProbCt, statusData.srvCt );
		// Network problems are shown as a share of the server checks, srvCt.
		writeStatusRow( "Network problems", statusData.netProbCt, statusData.srvCt );
		this.writer.println("</table></center>");
		writeTrailer();
	}

	private void writeStatusRow( String label, int problems, int all )
	{
		// A total of zero gives 0.0, avoiding a division by zero; otherwise problems * 100 is
		// divided by all in int arithmetic, so 2 of 3 prints 66.0.
		double percent = (all > 0) ? (problems * 100) / all : 0.0;
		this.writer.println("<tr><td><font face=\"arial\" size=\"2\">" + label + "</font></td>" +
			"<td align=\"right\"><font face=\"arial\" size=\"2\">" + percent + "%</font></td>" +
			"<td align=\"right\"><font face=\"arial\" size=\"2\">" + problems + " of " + all + "</font></td></tr>");
	}
}
