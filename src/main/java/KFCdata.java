/*
 * Holds what every report data class needs: the report, profile, servlet, session id and database
 * connection copied from the report, and the period bounds in the receiver's CandleTime form. A
 * subclass sets SQL, fills data from the connection and appends entries to list, setting status
 * once all rows are read. getCount then gives the number of entries, and the period getters format
 * the report's millisecond bounds for display.
 */
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import lordaria.KFC_Database;

/**
 * The base of the report data: entries read from the database for the report's period.
 */
public class KFCdata
{
	public static final String PERIOD_FORMAT = "MM/dd/yyyy EEE HH:mm:ss";

	protected KFCreport		parentReport;
	protected KFCprofile	profile;
	protected KFCservlet	servletMain;
	protected String		sessionId;
	protected Vector		list		= new Vector();
	protected String		SQL			= null;
	protected ResultSet		data		= null;
	protected boolean		status		= false;
	protected KFC_Database	connection;
	protected String		start;		// period start, CandleTime
	protected String		end;		// period end (now), CandleTime

	public KFCdata( KFCreport report )
	{
		this.parentReport = report;
		this.profile = report.profile;
		this.servletMain = report.servletMain;
		this.sessionId = this.profile.getSessionId();
		this.connection = report.connection;
		this.start = report.getPeriodStartTime();
		// end is derived from periodEnd in milliseconds, divided by 1000 and cast to int, the same
		// way the report derives start, so both bounds use one unit.
		this.end = this.connection.CandleTime( (int)(report.periodEnd / 1000) );
	}

	public int getCount()
	{
		return this.list.size();
	}

	// The report period in hours.
	public int getReportInterval()
	{
		return this.parentReport.reportInterval;
	}

	public String getPeriodStart()
	{
		// A new formatter on each call; Locale.US keeps the weekday abbreviation in English
		// whatever the server locale.
		return new SimpleDateFormat( PERIOD_FORMAT, Locale.US ).format( new Date(this.parentReport.periodStart) );
	}

	public String getPeriodEnd()
	{
		return new SimpleDateFormat( PERIOD_FORMAT, Locale.US ).format( new Date(this.parentReport.periodEnd) );
	}
}
