import java.sql.SQLException;

// ***********************************************************************************************
//
// KFCdataSummarySM3
//
// ***********************************************************************************************
class KFCdataSummarySM3 extends KFCdata {

    private KFCentrySummarySM3 entry;
    public static final String SM3_TABLE_OBJECT = "SM3OBJ";
    public static final String SM3_TABLE_PAGE = "SM3HTTP";
    /**
     * Column positions in the result set built by the constructor: with trimURLDisplay the SELECT
     * lists only URL, so the four bucket counts sit at columns 2 to 5. Otherwise URLQuery and
     * URLAnchor take columns 2 and 3 and the buckets shift to 4 to 7.
     */
    private int columnURL = 1;
    /**
     * Zero is only a placeholder when trimURLDisplay is set; setData reads the query and anchor
     * columns only when it is not set.
     */
    private int columnQuery = (profile.trimURLDisplay ? 0 : 2);
    private int columnAnchor = (profile.trimURLDisplay ? 0 : 3);
    private int columnBucket_1 = (profile.trimURLDisplay ? 2 : 4);
    private int columnBucket_2 = (profile.trimURLDisplay ? 3 : 5);
    private int columnBucket_3 = (profile.trimURLDisplay ? 4 : 6);
    private int columnBucket_4 = (profile.trimURLDisplay ? 5 : 7);

    // -----------------------------------------------------------------------------------
    // constructor
    //
    public KFCdataSummarySM3(
        KFCreport report,
        String url,
        String urlReferer,
        String timeColumn,
        boolean isObjects) {

        super(report);

        String table = SM3_TABLE_PAGE;
        // start and end bound TransUTC for every query. The URL and referer values below have
        // single quotes doubled, so a URL like o'k becomes o''k inside the literal.
        String where = "WHERE TransUTC BETWEEN " + start + " AND " + end + " ";
        String time = timeColumn;
        // The object table can also be filtered by ReferURL; the page table is filtered by URL
        // only, and urlReferer is ignored for it.
        if (isObjects) {
            table = SM3_TABLE_OBJECT;
            if (url != null)
                where += " AND URL='" + url.replace("'", "''") + "' ";
            if (urlReferer != null)
                where += " AND ReferURL='" + urlReferer.replace("'", "''") + "' ";
        }
        else if (url != null)
            where += " AND URL='" + url.replace("'", "''") + "' ";

        // This column list drives SELECT, GROUP BY and ORDER BY alike, and must stay in step with
        // the column index fields above.
        String columns = "URL";
        if (!profile.trimURLDisplay)
            columns += ", URLQuery, URLAnchor";

        // 1x4 categories, so we let Sql grub it based on different categories
        SQL  = "SELECT " + columns + ", " +
                "Count("+time+"), 0, 0, 0 " +
                "FROM "+table+" "+where+" " +
                "AND "+time+" BETWEEN 0 AND 1000 " +
                "GROUP BY "+columns+" " +
                "" +
                "UNION " +
                "SELECT " + columns + ", " +
                "0, Count("+time+"), 0, 0 " +
                "FROM "+table+" "+where+" " +
                "AND "+time+" BETWEEN 1001 AND 5000 " +
                "GROUP BY "+columns+" " +
                "" +
                "UNION " +
                "SELECT " + columns + ", " +
                "0, 0, Count("+time+"), 0 " +
                "FROM "+table+" "+where+" " +
                "AND "+time+" BETWEEN 5001 AND 15000 " +
                "GROUP BY "+columns+" " +
                "" +
                "UNION " +
                "SELECT " + columns + ", " +
                "0, 0, 0, Count("+time+") " +
                "FROM "+table+" "+where+" " +
                "AND "+time+" > 15000 " +
                "GROUP BY "+columns+" " +
                "ORDER BY "+columns;
        // The UNION yields up to four rows per URL group, each with one nonzero count for its time
        // range (0-1000, 1001-5000, 5001-15000, over 15000). ORDER BY keeps rows for the same URL
        // adjacent, which setData relies on.
        setData( SQL );
    }

    // -----------------------------------------------------------------------------------
    // SetData
    //
    public boolean setData( String sql ) {

        String tagName = "[KFCdataSummarySM3:setData] ";
        servletMain.debugLog(null, 2, tagName, "Entry: SQL="+sql);

        // A null result marks the whole object as failed through status; the list is left
        // untouched.
        data = connection.getData( sql );
        if (data == null) {
            status = false;
            return false;
        }

        int cat1  = 0;
        int cat2  = 0;
        int cat3  = 0;
        int cat4  = 0;

        try {
            String thisURL = null;
            String nextURL = "";
            boolean more = false;

            // The first row is read ahead so the loop below always starts with thisURL set and the
            // cursor on that URL's first row.
            if (data.next()) {
                more = true;
                thisURL = data.getString(columnURL);
                if (!profile.trimURLDisplay) {
                    try {
                            // A query or anchor value of N/A means none, so only real values are
                            // appended as ?query and #anchor.
                            String query = data.getString(columnQuery);
                                servletMain.debugLog(null, 2, tagName,
                                    "QUERY: "+query);
                            if (!query.equalsIgnoreCase("N/A"))
                                thisURL += "?"+query;
                            
                            String anchor = data.getString(columnAnchor);
                                servletMain.debugLog(null, 2, tagName,
                                    "ANCHOR: "+anchor);
                            if (!anchor.equalsIgnoreCase("N/A"))
                                thisURL += "#"+anchor;
                        } catch(SQLException e) {
                            servletMain.debugLog(null, 1, tagName, "Error: "+e);
                            e.printStackTrace();
                        }
                }
            }

            // Each pass starts with the cursor on the first row of a URL group and takes its
            // counts as the starting buckets.
            while(more) {
                cat1 = data.getInt(columnBucket_1);
                cat2 = data.getInt(columnBucket_2);
                cat3 = data.getInt(columnBucket_3);
                cat4 = data.getInt(columnBucket_4);
                // Cleared so that, when the rows run out, the loop ends and thisURL becomes null
                // without being used again.
                nextURL = null;
        
                // see if next record is part of same URL summary
                while (more = data.next()) {
                    nextURL = data.getString(columnURL);
                    if (!profile.trimURLDisplay) {
                        try {
                            String query = data.getString(columnQuery);
                                servletMain.debugLog(null, 2, tagName,
                                    "QUERY: "+query);
                            if (!query.equalsIgnoreCase("N/A"))
                                nextURL += "?"+query;

                            String anchor = data.getString(columnAnchor);
                                servletMain.debugLog(null, 2, tagName,
                                    "ANCHOR: "+anchor);
                            if (!anchor.equalsIgnoreCase("N/A"))
                                nextURL += "#"+anchor;
                        } catch(SQLException e) {
                            servletMain.debugLog(null, 1, tagName, "Error: "+e);
                            e.printStackTrace();
                        }
                    }
                    // URLs are compared ignoring case, so rows that differ only in case are merged
                    // into one entry.
                    if (!thisURL.equalsIgnoreCase(nextURL))
                        break;

                    
                    // Since each UNION row carries one nonzero count, filling only empty buckets
                    // merges the group. For example, rows (/a,3,0,0,0) and (/a,0,2,0,0) give /a
                    // with 3,2,0,0.
                    if (cat1 == 0) cat1 = data.getInt(columnBucket_1);
                    if (cat2 == 0) cat2 = data.getInt(columnBucket_2);
                    if (cat3 == 0) cat3 = data.getInt(columnBucket_3);
                    if (cat4 == 0) cat4 = data.getInt(columnBucket_4);
                };

                // When the break fires, the cursor already sits on the next URL's first row, which
                // the next pass reads as its buckets.
                addEntry( thisURL, cat1, cat2, cat3, cat4 );
                thisURL = nextURL;
            }
        } catch(SQLException e) {
            servletMain.debugLog(null, 1, tagName, "Error: "+e);
            e.printStackTrace();
            // Entries added before the error stay in the list, but printData is skipped.
            return false;
        }
        printData();
        return true;
    }

    // -----------------------------------------------------------------------------------
    // addEntry
    //
    public void addEntry(
        String url,
        int cat1,
        int cat2,
        int cat3,
        int cat4) {
        String tagName = "[KFCdataSummarySM3:addEntry] ";
        servletMain.debugLog(null, 2, tagName,
            "Entry: url<" + url + "> cat1<" + cat1+"> cat2<"+ cat2 + "> cat3<"+ cat3+"> cat4<"+ cat4 + ">");
        // The profile is passed along so each entry can use the same display settings.
        KFCentrySummarySM3 sm = new KFCentrySummarySM3(profile, url, cat1, cat2, cat3, cat4);
        try {
            list.addElement( sm );
        }
        catch (ArrayIndexOutOfBoundsException e) {
            servletMain.debugLog(null, 1, tagName, "Error: "+e.toString());
        }
    }

    // -----------------------------------------------------------------------------------
    // getData
    //
    public KFCentrySummarySM3 getData( int index) {
        return (KFCentrySummarySM3) (list.elementAt(index));
    }

    // -----------------------------------------------------------------------------------
    // printData
    //
    public void printData() {
        String tagName = "[KFCdataSummarySM3:printData] ";
        try {
            // Each entry logs itself together with its position in the list.
            for (int i=0; i<list.size(); i++) {
                ((KFCentrySummarySM3)(list.elementAt(i))).printSelf(servletMain, i);
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            servletMain.debugLog(null, 1, tagName, "Error: "+e.toString());
        }
    }

    // *******************************************************************************************
    // sortData
    //
    public boolean sortData(int sortByType) {
        String tag = "[KFCdataSummarySM3:sortData] ";
        servletMain.debugLog(sessionId, 2, tag, "sortByType="+sortByType);
        // toArray copies references to the same entry objects. The sort below moves url and bucket
        // values between those objects rather than reordering them, so the list's entries end up
        // holding the sorted contents.
        Object [] array = list.toArray();
        int n  = array.length;
        int h = n / 2;
        String sKey;
        int key1;
        int key2;
        int key3;
        int key4;
        int j;

        // Only sort type 1 (by URL) is handled; any other value is logged and returns false with
        // nothing changed.
        switch( sortByType ) {
            case 1:   // URL
                break;
            default:
                servletMain.debugLog(sessionId, 1, tag, "Error: invalid sortByType="+sortByType);
                return false;
        }

        servletMain.debugLog(sessionId, 2, tag, "BEFORE");
        for (int i=0;i<n;i++)
            servletMain.debugLog(sessionId, 2, tag, "url<"+((KFCentrySummarySM3)(array[i])).url);

        // Shell sort with the gap halved each round. For n=5 the gaps are 2 then 1; for an empty
        // or one-entry list h starts at 0 and nothing runs.
        while (h>=1) {
            for (int i = h;i<n;i++) {
                // The entry at i is saved field by field because its object is overwritten while
                // larger values are shifted up by h.
                sKey = ((KFCentrySummarySM3)(array[i])).url;
                key1 = ((KFCentrySummarySM3)(array[i])).bucket1;
                key2 = ((KFCentrySummarySM3)(array[i])).bucket2;
                key3 = ((KFCentrySummarySM3)(array[i])).bucket3;
                key4 = ((KFCentrySummarySM3)(array[i])).bucket4;
                j = i;
                // URLs are compared after removeHTTPtag and ignoring case, so only the stripped,
                // case-folded form decides the order.
                while ((j >= h) &&
                    ((sortByType == 1 &&
                      parentReport.removeHTTPtag(sKey)
                              .compareToIgnoreCase(
                                  parentReport.removeHTTPtag(((KFCentrySummarySM3)(array[j-h])).url)) < 0)))
                { 
                    ((KFCentrySummarySM3)(array[j])).url = ((KFCentrySummarySM3)(array[j-h])).url;
                    ((KFCentrySummarySM3)(array[j])).bucket1 = ((KFCentrySummarySM3)(array[j-h])).bucket1;
                    ((KFCentrySummarySM3)(array[j])).bucket2 = ((KFCentrySummarySM3)(array[j-h])).bucket2;
                    ((KFCentrySummarySM3)(array[j])).bucket3 = ((KFCentrySummarySM3)(array[j-h])).bucket3;
                    ((KFCentrySummarySM3)(array[j])).bucket4 = ((KFCentrySummarySM3)(array[j-h])).bucket4;
                    j-=h;
                }
                ((KFCentrySummarySM3)(array[j])).url = sKey;
                ((KFCentrySummarySM3)(array[j])).bucket1 = key1;
                ((KFCentrySummarySM3)(array[j])).bucket2 = key2;
                ((KFCentrySummarySM3)(array[j])).bucket3 = key3;
                ((KFCentrySummarySM3)(array[j])).bucket4 = key4;
            }
            // The last round with gap 1 is a plain insertion sort, which guarantees the final
            // order.
            h = h/2;
        }
        servletMain.debugLog(sessionId, 2, tag, "AFTER");
        for (int i=0;i<n;i++)
            servletMain.debugLog(sessionId, 2, tag, "url<"+((KFCentrySummarySM3)(array[i])).url);
        return true;
    } // end of sortData


    // ///////////////////////////////////////////////////////////////////////////////////
    // inner classes
    //
    public class Result implements Comparable {
        public String url;
        /**
         * Holds exactly four counts; indices outside 0 to 3 are caught and logged by the accessors
         * below.
         */
        private int bucket[] = new int[4];
        private int weight;

        public void setURL(String u) {
            servletMain.debugLog(null, 2, null, "Setting url to :" + u);
            url = u;
        }

        public String getURL() { return url; }

        public void setBucket(int b, int value) {
            String tagName = "[Result:setBucket] ";
            servletMain.debugLog(null, 2, null, "Setting bucket "+b+" to "+value);
            try{
                // An out-of-range index is logged and the value is dropped.
                bucket[b]= value;
            }
            catch (ArrayIndexOutOfBoundsException e) {
                servletMain.debugLog(null, 1, tagName, "Error: "+e.toString());
            }
        }
        public int getBucket(int b) {
            String tagName = "[Result:getBucket] ";
            int value = 0;
            try{
                value = bucket[b];
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // An out-of-range index is logged and 0 is returned instead.
                servletMain.debugLog(null, 1, tagName, "Error: "+e.toString());
            }
            return value;
        }

        public int compareTo(Object o) {
            // Subtracting this weight from the other's puts larger weights first when sorted, so
            // the order is descending.
            return ((Result) o).weight - weight;
        }
    } // end of class Result
}
