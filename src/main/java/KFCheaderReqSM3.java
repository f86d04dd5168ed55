import java.io.PrintWriter;
import java.net.URLEncoder;

/**
 * Renders the header-request report, with one row per URL showing the header resolve time, the
 * header count and the "Served by" split. VIEW=2 narrows it to the single URL given by the URL
 * form parameter. Any other view lists all URLs, and each row links to the single-URL view.
 */
public class KFCheaderReqSM3 extends KFCreport
{
	//======================================================
   private PrintWriter 	writer				= null;
	private KFCservlet	servletMain			= null;
	private KFCprofile	profile;
	
	protected String	reportURL			= "kfcheaderreq.html";		// URL
	protected int		reportType			= 434;
	protected String 	reportImage			= "/candlebrowser/images/header.gif";
	protected String 	headerTitle;
	protected String 	reportTitle;
	protected int		reportView;
	protected String	linkURL;
	
	protected KFCdataSM3	servData			= null;
	protected String 		url					= null; // if in view == 2 then this is a specific url

	// Parameters:
	public static final String FORM_PARAM_SORTBYTYPE = "SORTBYTYPE";
		

	// ==============================================================

	// KFCheaderReqSM3 constructor
	// ==============================================================
	public KFCheaderReqSM3( KFCservlet servletMain, PrintWriter writer, KFCprofile profile )
	{
		super( servletMain, writer, profile );
		
		final String logID = "[KFCheaderReqSM3:KFCheaderReqSM3] ";
		this.servletMain	= servletMain;
		this.profile		= profile;
		if( this.profile != null ) {
			this.sessionId		= this.profile.getSessionId();
		}
		this.servletMain.debugLog ( this.sessionId, 2, logID, null );
		

		this.writer			= writer;     
		
		this.headerTitle = this.servletMain.getText(profile.getLanguage(), "KFCRPT108");
		// A missing VIEW gives view 0. Every value except 2 takes the default branch below.
		String viewStr = this.servletMain.getFormParameter( "VIEW", profile );
		if( viewStr != null ) {
			this.reportView = Integer.parseInt(viewStr);
		}
		else {
			this.reportView = 0;
		}
		switch( this.reportView ) {
			// Single-URL rows link on to the transaction summary with VIEW=3. The row's own URL
			// parameter is appended to linkURL per row in writeRsptimeReport.
			case 2:
				// ------------------
				this.linkURL = "/KFCservlet/kfctranssummary.html?" + "VIEW" + "=" + 3 +
					"&amp;" + queryString;
				this.reportTitle = this.servletMain.getText( profile.getLanguage(), "KFCRPT146");
				break;
				
			// The "&amp;" separators are used because these links are written into HTML
			// attributes.
			default:
				// ------------------
				// DEFAULT: rows link to the single URL view of this report
				this.linkURL = "/KFCservlet/" + this.reportURL +
					"?" + "VIEW" + "=" + 2 +
					"&amp;" + this.queryString;
				this.reportTitle = this.servletMain.getText( profile.getLanguage(), "KFCHDR044");
				break;
		}
	}

	// ==============================================================
	// writeReport - Generate a complete HTML document for Request timings
	//
	//      |==>         Served by    <==  |
	//      |  # req cached | # from svr  |
	//      |      6        |     6       |
	//
	// ==============================================================
	public boolean writeReport( byte[] requestedReportParams, String serverName )
	{
		final String logID = "[KFCwebBrowserRspTime:writeReport] ";

      this.servletMain.debugLog ( this.sessionId, 2, logID,
					"Entry: serverName<" +
					serverName + ">");

      int i = 0;
      String timestamp = null;
      String sortStatus = null;
      int bIndex = 0;		// in case 1st call
      boolean isAllZeros = false;

		if( this.reportView == 2 ) {
			this.url = this.servletMain.getFormParameter("URL", profile);
		}
		else {
			this.url = null;
		}

		String bidxStr = this.servletMain.getFormParameter("BIDX", profile );

		if( (bidxStr != null) && (profile.servData instanceof KFCdataSM3)) {
			//  In case 1: BY URL (Top, Bottom, Next, Presvious) button case.
			//  and use the current in storage if it is an instance of KFCdataSM3,
			//  otherwise, we can't re-use it!
			//----------------------------------------------------------
			this.servData = (KFCdataSM3)profile.servData;
			this.servletMain.debugLog ( this.sessionId, 2, logID, "BY URL (Top, Bottom, Next, Presvious) button case." );
			try {
				// A non-numeric BIDX ends the report with false before any HTML is written.
				bIndex = Integer.parseInt( bidxStr );
				// If we get the BIDX value, don't find by string!!
				profile.findStr = null;				
			}
			catch( NumberFormatException nfe ) {
				this.servletMain.debugLog ( this.sessionId, 1, logID, "Error: " + nfe );
				return false;
			}
		}
		else {
			//---------------------------------------------------------
			// In case 2: GET buttons case
			if( this.reportView == 2 ) {
				this.url = this.servletMain.getFormParameter("URL", profile);
				this.servData = new KFCdataSM3(this, this.url, true, true);	// get all wanted (single URL)
			}
			else {
				this.servData = new KFCdataSM3(this, null, true, false);	// get all wanted (all URLs)
			}
		
			// With no SORTBYTYPE the data is sorted by type 1, the same type the URL column header
			// link requests. A failed sort does not stop the report; only sortStatus is set.
			String sortField = this.servletMain.getFormParameter(FORM_PARAM_SORTBYTYPE, profile);
			if (sortField != null) {
				boolean ans = this.servData.sortData(Integer.parseInt(sortField));
				if( ans != true ) {
					sortStatus = "Error sorting data.";
				}
			}
			else {
				boolean ans = this.servData.sortData(1);
				if( ans != true ) {
					sortStatus = "Error sorting data.";
				}
			}
			// save the data for the next invocation.
			profile.servData = this.servData;
		}
		//---------------------------------------------------------

		// build the timestamp to use in the report
		if ((this.servData.getCount() <= 0) 
		|| (this.servData.getPeriodStart() == null) 
		|| (this.servData.getPeriodStart().length()<=22))
		{
	        // no data possible!
	        timestamp = "<i>" + this.servletMain.getText( profile.getLanguage(), "KFCRPT013") + "</i>";
	        // This flag and the "no data" text are used when there are no entries or the start
	        // stamp has 22 characters or fewer.
	        isAllZeros = true;
		}
		else 
		{
            // Insert the start timestamp into each report.
            try {
                // The start stamp was checked for more than 22 characters, so substring(15, 23) on
                // it is in range. For a 23-character stamp, characters 0-13 are shown, then 15-22
                // in parentheses, then the time zone name.
                timestamp =
                    this.servData.getPeriodStart().substring(0, 14)
                    + " (" + this.servData.getPeriodStart().substring(15, 23) + ") " + servletMain.timeZoneName +
                    "<br>" +
                    this.servData.getPeriodEnd().substring(0,14)
                    + " (" + this.servData.getPeriodEnd().substring(15, 23) + ") " + servletMain.timeZoneName;
            }
            catch( IndexOutOfBoundsException iobex ) {
                // The end stamp is not length-checked above, so a short end stamp lands here and
                // the report returns false.
                this.servletMain.debugLog ( this.sessionId, 1, logID, "Error: " + iobex );
                return ( false );
            }
        }

		// Check if URL contained a find parm. (even if it wasn't an IE URL) and a find string was passed.
		// If a find string was passed, then find the index and
		// over-ride the BIDX, unless this was a BIDX button case.
		//----------------------------------------------------------------------
		String findStr = this.servletMain.getFormParameter( "FIND", profile );
		// If find string appears during a button case, it will have come from the BIDX clause above...
		if( (findStr == null) && (bidxStr == null) ) {
			// it probably came from a print, view or presentation button pushed.
			if( this.profile.findStr != null ) {
				findStr = this.profile.findStr;
			}
		}
		if( findStr != null )
		{
			// Remembered in the profile so that a later request with neither FIND nor BIDX scrolls
			// to the same match.
			this.profile.findStr = findStr;
			this.servletMain.debugLog ( this.sessionId, 2, logID, "findStr = " + findStr );
			int count = this.servData.getCount();
			// This selects the first entry whose URL contains findStr, using a case-sensitive
			// substring match. If nothing matches, bIndex keeps its BIDX or zero value.
			for( i = 0; (i < count) && (this.servData.getData(i).url.indexOf(findStr) <= -1); i++ ) {}
			if( i < count ) {
				bIndex = i;
			}
		}

		// Write the full report
		this.writeRsptimeReport( timestamp, sortStatus, bIndex, isAllZeros );

		return(true);
	}




	// ==============================================================
	// writeRsptimeReport
	// ==============================================================
	public void writeRsptimeReport( String timestamp, String sortStatus, int bIndex, boolean isAllZeros )
	{
		final String logID = "[KFCheaderReqSM3:writeRsptimeReport] ";
		this.servletMain.debugLog ( this.sessionId, 2, logID,
					" timestamp=" + timestamp + ", bIndex=" + bIndex);

		int rowCount = 0;
		int i = bIndex;
		KFCentrySM3 reqEntry;
		
		// All buttons point back to this page...
		String link = "VIEW=" + this.reportView +
			(this.url == null ? "" : "&amp;URL=" + URLEncoder.encode(this.url));

		// Write header, add the table
		writeHeader (null, this.headerTitle, this.reportTitle, timestamp);
		this.writer.println("<center>");
		// Add application heading
		this.writer.println("<font color=\"#3333CC\" size=\"2\" face=\"arial\">" +
				this.servletMain.getText( profile.getLanguage(), "KFCRPT011") +
                "&nbsp;" + this.servData.getReportInterval() + " hours" +
                "</font><br>");
		// for all lengthy URLs, display URL at top of report
		if ( this.reportView == 2 ) {
			if ( profile.trimURLDisplay ) {
				this.writer.println("<font face=\"Arial\" size=\"3\"><b>" + escapeHtml(trimURLquery(this.url)) + "</b></font>");
			}
			else {
				this.writer.println("<font face=\"Arial\" size=\"3\"><b>" + escapeHtml(this.url) + "</b></font>");
			}
			this.writer.println("<br>");
		}

		// buildIndexBar() add PREV/NEXT, TOP/BOTTOM, up to N bars
		int topIdx = this.servData.getCount();

		// Passed to the index bar and the footnote; the table stops at as many rows.
		final int granularity = 100;	// 100 URLs on a page
		this.servletMain.debugLog ( this.sessionId, 2, logID, "bIndex=" + bIndex + " topIdx=" + topIdx);

		// must use the reportURL as this report can be presented via different URLs...
        this.buildIndexBar( bIndex, topIdx, this.reportURL, link, granularity );
        // The bar is printed only when buildIndexBar left one in indexBar.
        if( indexBar != null ) {
            this.writer.println(indexBar);
        }

		// add the table
		String idxLink1 = "/KFCservlet/" + this.reportURL + 
								"?" + link +
								"&amp;" + FORM_PARAM_SORTBYTYPE + "=" + 1 +
								"&amp;" + this.queryString;
		idxLink1 = this.profile.getResponse().encodeURL(idxLink1);

		String idxLink2 = "/KFCservlet/" + this.reportURL + 
								"?" + link +
								"&amp;" + FORM_PARAM_SORTBYTYPE + "=" + 14 +
								"&amp;" + this.queryString;
		idxLink2 = this.profile.getResponse().encodeURL(idxLink2);

		String urlString = null;

		if( this.reportView == 2 ) {
			urlString = this.servletMain.getText( profile.getLanguage(), "KFCRPT111");
		}
		else {
			urlString = this.servletMain.getText( profile.getLanguage(), "KFCRPT125");
		}
		this.writer.println("<table border=1 cellspacing=0 width=100%>");
		this.writer.println("<tbody>");
		this.writer.println("<tr>");
		this.writer.println("<td align=\"center\" width=\"5%\" rowspan=\"2\">&nbsp;</td>");
		this.writer.println(
			"<td align=\"left\" width=\"60%\" rowspan=\"2\">" +
				"<small>" +
					"<a href=\"" + idxLink1 + "\" title=\"" + "Click to sort" + "\">" +
						"<font color=\"#FF9933\" face=\"arial\"><b>" + urlString + "</b></font>" +
					"</a>" +
				"</small>" +
			"</td>"
		);
		this.writer.println(
			  "<td align=\"center\" width=\"12%\" nowrap rowspan=\"2\">" +
					"<a href=\"" + idxLink2 + "\" title=\"" + "Click to sort" + "\">" +
						"<small><font color=\"#FF9933\" face=\"arial\"><b>" +
							this.servletMain.getText( profile.getLanguage(), "KFCRPT147") + 
						"</b></font></small>" +
					"</a>" +
				"</td>"
		);
		this.writer.println("<td align=\"center\" width=\"24%\" nowrap colspan=\"2\">" +
							"<font color=\"#FF9933\" face=\"arial\"><b><small>Served by</small></b></font></td>");
		this.writer.println("</tr>");
		this.writer.println("<tr>");
		this.writer.println(
			"<td align=\"center\" width=\"12%\" nowrap><small><font color=\"#FF9933\" face=\"arial\"><b>" + 
				this.servletMain.getText( profile.getLanguage(), "KFCRPT181") +	"</b></font></small></td>"
		);
		this.writer.println(
			"<td align=\"center\" width=\"12%\" nowrap><small><font color=\"#FF9933\" face=\"arial\"><b>" + 
				this.servletMain.getText( profile.getLanguage(), "KFCRPT182") +	"</b></font></small></td>"
		);
		this.writer.println("</tr>");

		// At most granularity rows are written, starting at bIndex, so the index bar reaches
		// every row. For example, with 250 entries and bIndex 200, rows 200-249 are shown.
		int tableEntries = granularity;

		// With no data a single placeholder row of zeros is written, so the table still has its
		// five columns.
		if( this.servData.getCount() == 0 ) {
			this.writer.println("<tr>");
			this.writer.println("   <td ><img border=\"0\" height=\"25\" src=\"" + this.reportImage + "\"></td>");
			this.writer.println("   <td align=\"left\"><font color=\"#3333CC\" face=\"arial\">" + 
				this.servletMain.getText( profile.getLanguage(), "KFCRPT012") +
				"</font></td>");
			this.writer.println("   <td align=\"center\"><small><font color=\"#3333CC\" face=\"arial\"> 0 </font></small></td>");
			this.writer.println("   <td align=\"center\"><small><font color=\"#3333CC\" face=\"arial\"> 0 </font></small></td>");
			this.writer.println("   <td align=\"center\"><small><font color=\"#3333CC\" face=\"arial\"> 0 </font></small></td>");
			this.writer.println("</tr>");
		}
		else {
			while (i < topIdx)
			{
	            reqEntry = this.servData.getData(i);
	
	            // The entry URL is URL-encoded so that '&', '=' and spaces inside it stay within
	            // one URL parameter.
	            link = this.linkURL +
									"&amp;" +
									"URL" + "=" +
							URLEncoder.encode(reqEntry.url);
	            link = this.profile.getResponse().encodeURL(link);
	
				this.writer.println("<tr height=\"26\">");
				this.writer.println("<td ><img border=\"0\" height=\"25\" src=\"" + this.reportImage + "\"></td>");
	            if ( profile.trimURLDisplay ) {
				    this.writer.println("<td align=\"left\"><a href=\"" + link + "\"><small><font color=\"#3333CC\" face=\"arial\">" +
										escapeHtml(trimURLquery(reqEntry.url)) +
										"</font></small></a></td>");
	            }
	            else {
	    			this.writer.println("<td align=\"left\"><a href=\"" + link + "\"><small><font color=\"#3333CC\" face=\"arial\">" +
							escapeHtml(reqEntry.url) +
							"</font></small></a></td>");
	            }

                // include background depending on the header resolve time...
                writeCellWithBackgroundImage( 2, reqEntry.headerResolve / 1000.00, null /* meterGap */);

				this.writer.println("<td align=\"center\" nowrap><font color=\"#000099\" face=\"arial\" size=\"2\">" +
					reqEntry.headerCount + "</font></td>");

				// In the single-URL view the last column is urlCount minus headerCount, so 10 and
				// 6 give 4. The other views show serverRequests.
				if ( this.reportView == 2 ) {
					this.writer.println("<td align=\"center\" nowrap><font color=\"#000099\" face=\"arial\" size=\"2\">" +
						(reqEntry.urlCount - reqEntry.headerCount) + "</font></td>");
				}
				else {
					this.writer.println("<td align=\"center\" nowrap><font color=\"#000099\" face=\"arial\" size=\"2\">" +
						reqEntry.serverRequests + "</font></td>");
				}

				this.writer.println("</tr>");
			
				i++;
				if ( ++rowCount == tableEntries )
					break;		// enough to fill up the page
			}
		}
		
		// Complete report footnote, if anything was written...
		this.writer.println("</tbody>");
		this.writer.println("</table>");
		writeFootnote(
            this.servletMain.getText( profile.getLanguage(), "KFCRPT131"),
			null, granularity);

		writeActionButtons();
		this.writer.println("</center>");
		writeTrailer();
		
		// Records this report's type (434) in the profile as the last one requested.
		this.profile.lastReportRequest = this.reportType;
		
	}

	// escape a request value for display inside HTML text
	private static String escapeHtml( String s )
	{
		if ( s == null ) {
			return null;
		}
		// "&" must be replaced first; otherwise the entities produced by the later replacements
		// would themselves be escaped again. A null input is returned as null.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
}   // the end of class KFCheaderReqSM3
