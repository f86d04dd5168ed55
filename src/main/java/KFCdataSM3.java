/*
 * Reads the SM3HTTP rows whose TransUTC lies between the report's start and end, grouped by URL,
 * into KFCentrySM3 entries: the average response and header resolve times, the count of 304
 * answers and the total count. With singleURL the query adds a URL filter and binds url as a third
 * value. status becomes true only when all rows were read; a null result leaves the list empty.
 * sortData then reorders the list in place.
 */
import java.sql.SQLException;

/**
 * The page requests of table SM3HTTP in the report period, one entry per URL.
 */
public class KFCdataSM3 extends KFCdata
{
	public static final String SM3_TABLE = "SM3HTTP";

	// ==============================================================
	// constructor - all URLs, or only url when singleURL
	// ==============================================================
	public KFCdataSM3( KFCreport report, String url, boolean getAll, boolean singleURL )
	{
		super( report );
		final String logID = "[KFCdataSM3:KFCdataSM3] ";

		// The URL = ? clause and the third bound value must be added together, or the placeholders
		// and the values passed to getData would not match.
		SQL = "SELECT URL, AVG(RespTime), AVG(HeaderResolve), " +
			"SUM(CASE WHEN StatusCode = 304 THEN 1 ELSE 0 END), COUNT(*) " +
			"FROM " + SM3_TABLE + " WHERE TransUTC BETWEEN ? AND ? " +
			(singleURL ? "AND URL = ? " : "") + "GROUP BY URL";
		servletMain.debugLog( sessionId, 2, logID, "Entry: SQL=" + SQL );
		if( singleURL ) {
			// start and end are parsed as long, so both must be numeric strings; any other string
			// throws NumberFormatException here.
			data = connection.getData( SQL, Long.valueOf(start), Long.valueOf(end), url );
		}
		else {
			data = connection.getData( SQL, Long.valueOf(start), Long.valueOf(end) );
		}
		if( data == null ) {
			return;
		}
		try {
			while( data.next() ) {
				// Column order: 1 URL, 2 average response time, 3 average header resolve time, 4
				// the 304 count, 5 the total; the averages are read with getInt.
				list.addElement( new KFCentrySM3( data.getString(1), data.getInt(2), data.getInt(3),
					data.getInt(4), data.getInt(5) ) );
			}
			status = true;
		}
		catch( SQLException se ) {
			servletMain.debugLog( sessionId, 1, logID, "Error: " + se );
		}
	}

	public KFCentrySM3 getData( int i )
	{
		return (KFCentrySM3)list.elementAt( i );
	}

	// ==============================================================
	// sortData - 1: URL ascending, 14: header resolve time descending.
	// A shell sort is used.
	// ==============================================================
	public boolean sortData( int sortByType )
	{
		final String logID = "[KFCdataSM3:sortData] ";
		servletMain.debugLog( sessionId, 2, logID, "sortByType=" + sortByType );
		if( sortByType != 1 && sortByType != 14 ) {
			servletMain.debugLog( sessionId, 1, logID, "Error: invalid sortByType=" + sortByType );
			return false;
		}
		// The gap halves on each pass, so for 10 entries it runs 5, 2, 1; the last pass, with gap
		// 1, is an insertion sort, which leaves the whole list ordered.
		for( int increment = list.size() / 2; increment > 0; increment /= 2 ) {
			for( int i = increment; i < list.size(); i++ ) {
				KFCentrySM3 entry = getData( i );
				int j;
				// Shifts earlier entries up by one gap while entry belongs before them; an equal
				// entry stops the shift.
				for( j = i; j >= increment && before( entry, getData(j - increment), sortByType ); j -= increment ) {
					list.setElementAt( list.elementAt(j - increment), j );
				}
				list.setElementAt( entry, j );
			}
		}
		return true;
	}

	private boolean before( KFCentrySM3 a, KFCentrySM3 b, int sortByType )
	{
		if( sortByType == 1 ) {
			return parentReport.removeHTTPtag(a.url).compareToIgnoreCase( parentReport.removeHTTPtag(b.url) ) < 0;
		}
		return a.headerResolve > b.headerResolve;
	}
}
