/*
 * Writes a fixed placeholder HTML page for the historical report: a header with literal titles, a
 * centered two-row table of static text, then the shared trailer. The constructor keeps the
 * servlet, writer and profile and copies the session id and language from the profile. writeReport
 * uses neither of its arguments and always returns true.
 */
import java.io.PrintWriter;

public class KFChistoricalBrowser extends KFCreport
{
	//======================================================
	private String language;
	/**
	 * Declared here, so it hides any inherited sessionId field; the constructor's assignment sets
	 * only this copy.
	 */
	private String sessionId;
	
	private PrintWriter 	writer				= null;
	private KFCservlet	servletMain			= null;	
	private KFCprofile	profile;

	// ==============================================================
	// constructor
	// ==============================================================
	public KFChistoricalBrowser( KFCservlet servletMain, PrintWriter writer, KFCprofile profile )
	{
		super( servletMain, writer, profile );
		
		final String logID = "[KFChistoricalBrowser:KFChistoricalBrowser] ";
		
		this.servletMain = servletMain;
		this.profile = profile;
		this.writer = writer;
		// Logging reads the id straight from the profile because this.sessionId is not assigned
		// until after this call.
		this.servletMain.debugLog ( this.profile.getSessionId(), 2, logID, "Entry:  Org=" +
			this.profile.getOrganization());
			
		//Set the variables...
		this.sessionId = this.profile.getSessionId();
		this.language = this.profile.getLanguage();
		
	}   // end KFChistoricalBrowser::KFChistoricalBrowser

	// ==============================================================
	// writeReport
	// ==============================================================
	public boolean writeReport( byte[] requestedReportParams, String serverName )
	{
		final String logID = "[KFChistoricalBrowser:writeReport] ";
				
		// Both titles are literal English text, not looked up through getText like the other
		// reports, so they do not follow the profile's language.
		writeHeader( null, "Under Construction", "Under Construction", null );
		
		this.writer.println("<div align=\"center\">");
		this.writer.println("<center>");
		this.writer.println("<table border=\"2\" width=\"100%\" height=\"350\">");
		this.writer.println("    <tr>");
		this.writer.println("<td width=\"100%\" height=\"106\" align=\"center\">");
		this.writer.println("<p align=\"center\"><font face=\"Arial\" size=\"5\">Sorry, no history");
		this.writer.println("yet!&nbsp; Try back later...</font></p>");
		this.writer.println("<p align=\"center\"><font face=\"Arial\" size=\"5\">In the meantime try these");
		this.writer.println("words of wisdom</font></td>");
		this.writer.println("</tr>");
		this.writer.println("<tr>");
		this.writer.println("<td width=\"100%\" height=\"232\" align=\"center\">If the shoe fits, get another");
		this.writer.println("one just like it.");
		this.writer.println("<p>It is said that if you line up all the cars in the world end to end,");
		this.writer.println("someone would be stupid enough to try and pass them.</p>");
		this.writer.println("<p>Light travels faster than sound. This is why some people appear");
		this.writer.println("bright until you hear them speak.</td>");
		this.writer.println("</tr>");
		this.writer.println("</table>");
		this.writer.println("</center>");
		this.writer.println("</div>");

		// The trailer is written last, after the table, to close the page that writeHeader opened.
		writeTrailer();

		return( true );
	}

}
