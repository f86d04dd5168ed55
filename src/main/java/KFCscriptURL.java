import java.sql.SQLException;

/**
 * This class extracts URL data from an interim MVS Script performance data table as
 * selected by the input parameters.
 */
class KFCscriptURL extends KFCdata {

  private KFCscriptURLEntry entry;

  /**
	 * Report table fields.
	 */

  public static final String SCRIPT_TABLE = "SCRIPTURL";

  public static final int COLUMN_URL = 1;
  public static final int COLUMN_SEQUENCE= 2;
  public static final int COLUMN_STATUS_CODE = 3;
  public static final int COLUMN_RESPONSE_TIME = 4;
  public static final int COLUMN_DOCUMENT_COUNT = 5;
  public static final int COLUMN_PAGE_SIZE = 6;
  public static final int COLUMN_OBJECT_COUNT = 7;
  public static final int COLUMN_OBJECT_SIZE = 8;
  public static final int COLUMN_LOCATION = 9;

  /**
   * Constructor.
   *
   * Load the script URL table from the specified time period for a given organization.
   * Time parameters are passed in via the report object.
   */
  public KFCscriptURL(KFCreport creport, String organization){

      super(creport);
      start = creport.getPeriodStartTime();
      String whereClause = "WHERE SampleUTC BETWEEN " + start + " AND " + end + " " +
              "AND " + "script like '%" + escapeSql(organization) +"%' AND StatusCode = 200 ";
      SQL = "SELECT URL, Sequence, Min(StatusCode), Avg(ResponseTime), Min(Documents), Avg(PageSize), Max(TotalObjectCount), " +
            "Max(TotalObjectSize), Min(LocationHostName) FROM " + SCRIPT_TABLE + " " + whereClause + " GROUP BY URL, Sequence";

      setData(SQL);
  }

  /**
   * Constructor.
   *
   * Load all entries of a given URL of a given script from the specified time period.
   * URLs are sum of all page (document) entries. Time parameters are
   * passed in via the report object.
   */
  public KFCscriptURL(KFCreport creport, String scriptName, String url){

      super(creport);
      start = creport.getPeriodStartTime();
      String whereClause = "WHERE SampleUTC BETWEEN " + start + " AND " + end + " " +
              "AND " + "script = '" + escapeSql(scriptName) + "' AND URL = '" + escapeSql(url) + "' AND StatusCode = 200 ";
      SQL = "SELECT URL, Sequence, Min(StatusCode), Avg(ResponseTime), Min(Documents), Avg(PageSize), Max(TotalObjectCount), " +
              "Max(TotalObjectSize), Min(LocationHostName) FROM " + SCRIPT_TABLE + " " +
              whereClause + " GROUP BY URL, Sequence";

      setData(SQL);
  }

  /**
   * Constructor.
   *
   * Load all entries of a given URL of a given script from the specified time period.
   * URLs are aggregate of all pages for each sample interval.
   * Time parameters are passed in via the report object.
   */
  public KFCscriptURL(KFCreport creport, String scriptName, String url, long time){

      super(creport);
      start = creport.getPeriodStartTime();
      String whereClause = "WHERE SampleUTC BETWEEN " + start + " AND " + end + " " +
              "AND " + "script = '" + escapeSql(scriptName) + "' AND URL = '" + escapeSql(url) + "' AND StatusCode = 200";
      SQL = "SELECT URL, Sequence, Min(StatusCode), Avg(ResponseTime), Min(Documents), Avg(PageSize), Max(TotalObjectCount), " +
      "Max(TotalObjectSize), Min(LocationHostName) FROM " + SCRIPT_TABLE + " " +
      whereClause + " GROUP BY URL, Sequence, SampleUTC";
      setData(SQL);
  }

  /**
   * Double single quotes so a value can be embedded in an SQL string literal.
   */
  private static String escapeSql(String value) {
      return value == null ? null : value.replace("'", "''");
  }

  /**
   * Set the list of data entries selected by the SQL query and length.
   * Entries are unsorted.
   */
  public boolean setData(String sql) {
      String MY_NAME = "[KFCscriptURL:setData] ";
      servletMain.debugLog(null, 2, MY_NAME, "Entry: SQL=" + sql);
      data = connection.getData(sql);

      if (data == null) {
          servletMain.debugLog(null, 2, MY_NAME, "Status = " + status);
          status = false;
          return status;
      }

      status = true;
      servletMain.debugLog(null, 2, MY_NAME, "Status = " + status);

      try {
          while (data.next()) {
          addEntry(data.getString(COLUMN_URL),
                    data.getInt(COLUMN_SEQUENCE),
                    data.getInt(COLUMN_STATUS_CODE),
                    data.getInt(COLUMN_RESPONSE_TIME),
                    data.getInt(COLUMN_DOCUMENT_COUNT),
                    data.getInt(COLUMN_PAGE_SIZE),
                    data.getInt(COLUMN_OBJECT_COUNT),
                    data.getInt(COLUMN_OBJECT_SIZE),
                    data.getString(COLUMN_LOCATION));
          }
      }
      catch (SQLException se){
          servletMain.debugLog(null, 1, MY_NAME, "Error: " + se);
          se.printStackTrace();
          return false;
      }
      catch (Exception e) {
          servletMain.debugLog(null, 1, MY_NAME, "Error: " + e);
          e.printStackTrace();
          return false;
      }
      printData();
      return true;
  }

  /**
   * Add one data entry from the SQL Result Set.
   */
  public void addEntry(String url,
                      int sequence,
                      int status,
                      int respTime,
                      int documents,
                      int pageSize,
                      int objectCount,
                      int objectSize,
                      String location) {

      String MY_NAME = "[KFCscriptURL:addEntry] ";
      servletMain.debugLog(null, 2, MY_NAME, "Entry: ");

      KFCscriptURLEntry entry = new KFCscriptURLEntry(profile, url, sequence, status, respTime, documents, pageSize,
              objectCount, objectSize, location);

      // Add entry to list
      try{
          list.addElement(entry);
      } catch (java.lang.ArrayIndexOutOfBoundsException ae) {
          servletMain.debugLog(null, 1, MY_NAME, "Error: " + ae.toString());
      }
  }

  /**
   * Return one specific entry for printing
   */
  public KFCscriptURLEntry getData(int x){
      return((KFCscriptURLEntry)list.elementAt(x));
  }

  /**
   * Print the contents the entire list for debug.
   */
  public void printData(){
      String MY_NAME = "[KFCscriptURL:printData] ";
      try {
          for(int x=0; x<list.size(); x++)
          ((KFCscriptURLEntry)list.elementAt(x)).printSelf(servletMain, x);
      }
      catch (java.lang.ArrayIndexOutOfBoundsException ae) {
          servletMain.debugLog(null, 1, MY_NAME, "Error: " + ae.toString());
      }
  }

  /**
   *
   * Sort the transactions by type.
   * 1. Alphabetical by URL, ascending
   * 2. ResponseTime, descending
   * A shell sort is used.
   */
  public boolean sortData(int sortByType)
  {
	    int		i;
	    int	j;
	    int	increment;

	    String url, location;
	    int sequence, status, documents, pageSize, objectCount, objectSize, respTime;
	    String MY_NAME = "[KFCscriptURL:sortData] ";

	    servletMain.debugLog(sessionId, 2, MY_NAME, "sortByType="+sortByType);

	    Object [] eVector = list.toArray();

	    increment = eVector.length;
	    increment = increment / 2;

	    if (!(sortByType == 1 || sortByType == 2))
	    {
	      servletMain.debugLog(sessionId, 1, MY_NAME, "Error: invalid sortByType="+sortByType);
	      return false;
	    }

	    servletMain.debugLog(sessionId, 2, MY_NAME, "BEFORE");
	    for (i = 0; i < eVector.length; i++)
	      servletMain.debugLog(sessionId, 2, MY_NAME, "url="+((KFCscriptURLEntry)eVector[i]).url+ " sequence="+((KFCscriptURLEntry)eVector[i]).sequence+" status="+((KFCscriptURLEntry)eVector[i]).status +" documents="+((KFCscriptURLEntry)eVector[i]).documents +" objectSize="+((KFCscriptURLEntry)eVector[i]).objectSize +" objectCount="+((KFCscriptURLEntry)eVector[i]).objectCount +" pageSize="+((KFCscriptURLEntry)eVector[i]).pageSize +" pageSize="+((KFCscriptURLEntry)eVector[i]).location);

	    // A simple shell sort
	    while (increment > 0)
	    {
	      for (i = increment; i < eVector.length; i++)
	      {
			    url = ((KFCscriptURLEntry)eVector[i]).url;
			    sequence = ((KFCscriptURLEntry)eVector[i]).sequence;
			    respTime = ((KFCscriptURLEntry)eVector[i]).respTime;
			    status = ((KFCscriptURLEntry)eVector[i]).status;
			    documents = ((KFCscriptURLEntry)eVector[i]).documents;
			    pageSize = ((KFCscriptURLEntry)eVector[i]).pageSize;
			    objectCount = ((KFCscriptURLEntry)eVector[i]).objectCount;
			    objectSize = ((KFCscriptURLEntry)eVector[i]).objectSize;
			    location = ((KFCscriptURLEntry)eVector[i]).location;
		        for (j = i; j >= increment; j -= increment)
			    {
			      // result = 0 stops shifting; otherwise the vector entry moves up
			      int result;
			      if (sortByType == 1)
			      {
			    	  result = 0;
			    	  String url1= parentReport.removeHTTPtag(url);
			    	  String url2= parentReport.removeHTTPtag(((KFCscriptURLEntry)eVector[j - increment]).url);
			    	  if (url1.compareToIgnoreCase(url2)<0)
			    		  result = 1;
			      }
			      else if (sortByType == 2)
			       {
			    	  result=2;
			          if(respTime < ((KFCscriptURLEntry)eVector[j-increment]).respTime)
			        	  result=0;
			         }
			      else
			    	     result =0;

			      if (result == 0)
			      {
			        break;
			      }

			      // Shift the vector entry up by one increment
			      ((KFCscriptURLEntry)eVector[j]).url = ((KFCscriptURLEntry)eVector[j-increment]).url;
			      ((KFCscriptURLEntry)eVector[j]).sequence = ((KFCscriptURLEntry)eVector[j-increment]).sequence;
			      ((KFCscriptURLEntry)eVector[j]).respTime = ((KFCscriptURLEntry)eVector[j-increment]).respTime;
			      ((KFCscriptURLEntry)eVector[j]).status = ((KFCscriptURLEntry)eVector[j-increment]).status;
			      ((KFCscriptURLEntry)eVector[j]).documents = ((KFCscriptURLEntry)eVector[j-increment]).documents;
			      ((KFCscriptURLEntry)eVector[j]).pageSize = ((KFCscriptURLEntry)eVector[j-increment]).pageSize;
			      ((KFCscriptURLEntry)eVector[j]).objectCount = ((KFCscriptURLEntry)eVector[j-increment]).objectCount;
			      ((KFCscriptURLEntry)eVector[j]).objectSize = ((KFCscriptURLEntry)eVector[j-increment]).objectSize;
			      ((KFCscriptURLEntry)eVector[j]).location = ((KFCscriptURLEntry)eVector[j-increment]).location;
			    }
			    // Place the saved entry in the freed slot
			    ((KFCscriptURLEntry)eVector[j]).url = url;
			    ((KFCscriptURLEntry)eVector[j]).sequence= sequence;
			    ((KFCscriptURLEntry)eVector[j]).respTime = respTime;
			    ((KFCscriptURLEntry)eVector[j]).status = status;
			    ((KFCscriptURLEntry)eVector[j]).documents = documents;
			    ((KFCscriptURLEntry)eVector[j]).pageSize = pageSize;
			    ((KFCscriptURLEntry)eVector[j]).objectCount = objectCount;
			    ((KFCscriptURLEntry)eVector[j]).objectSize = objectSize;
			    ((KFCscriptURLEntry)eVector[j]).location = location;
		   }
		   increment = increment / 2;
	 }
	 servletMain.debugLog(sessionId, 2, MY_NAME, "AFTER");
	 for (i = 0; i < eVector.length; i++)
		 servletMain.debugLog(sessionId, 2, MY_NAME, " url="+((KFCscriptURLEntry)eVector[i]).url+ " sequence="+((KFCscriptURLEntry)eVector[i]).sequence+" status="+((KFCscriptURLEntry)eVector[i]).status+" documents="+((KFCscriptURLEntry)eVector[i]).documents+" objectSize="+((KFCscriptURLEntry)eVector[i]).objectSize+" objectCount="+((KFCscriptURLEntry)eVector[i]).objectCount+" pageSize="+((KFCscriptURLEntry)eVector[i]).pageSize +" pageSize="+((KFCscriptURLEntry)eVector[i]).location);
	 return true;
  }
}
