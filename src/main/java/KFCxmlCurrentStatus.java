/*
 * Fetches a current-status snapshot from the collector and renders it, either as an HTML report or
 * as a small XML document of problem percentages. processRequest opens a KFCconnect session,
 * builds request code 13 through the servlet, sends it and maps the reply into servDataOV.
 * writeCurrentStatusReport and writeReport both read that field, so processRequest has to run
 * first on the same instance. The profile supplies the selected location, URL, scroll index and
 * HTTP response, and every output goes to the shared writer.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.servlet.ServletException;

/*
 *   The OA Current Status Report.
 */
public class KFCxmlCurrentStatus extends KFCreport {  

  /**
   * Request parameter names; GOTOPAGE combined with BYURL gives the query string ?GOTOPAGE=BYURL
   * built in both report methods.
   */
  public static final String FORM_PARAM_NEXT            = "NEXT";

  public static final String FORM_PARAM_GOTO            = "GOTOPAGE";
  public static final String FORM_PARAM_BYAVA           = "BYAVA";
  public static final String FORM_PARAM_BYRSP           = "BYRSP";
  public static final String FORM_PARAM_BYSEG           = "BYSEG";
  public static final String FORM_PARAM_SEG2            = "SEG2";
  public static final String FORM_PARAM_OV              = "OVERVIEW";
  public static final String FORM_PARAM_BYURL           = "BYURL";
  public static final String FORM_PARAM_ALERTS          = "ALERTS";

  public static final String FORM_PARAM_SORTBYTYPE      = "SORTBYTYPE";

  /**
   * Distinct view codes, one each for the BYAVA, BYRSP, BYSEG, SEG2, OVERVIEW and BYURL views.
   */
  public static final int CURRENT_DISPLAY_AVA = 1;
  public static final int CURRENT_DISPLAY_RSP = 2;
  public static final int CURRENT_DISPLAY_SEG = 3;
  public static final int CURRENT_DISPLAY_SEG2= 4;
  public static final int CURRENT_DISPLAY_OV  = 5;
  public static final int CURRENT_DISPLAY_URL = 6;


  private static final int MAX_LOC_LEN         = 15;
  private static final int MAX_PDA_SCROLL      = 5;

  private static final int KFC_THRESHOLD_LOW = 1;
  private static final int KFC_THRESHOLD_MID = 50;
  private static final int KFC_THRESHOLD_TOP = 100;

  /**
   * formatURLDisplay cuts any display string longer than this to a 9-character head, an ellipsis
   * and a 9-character tail.
   */
  private static final int MAX_URL_DSP_LEN = 18;
  private static final int MAX_BYURL_SCROLL = 1000;


  private PrintWriter writer;

  // KFC  references
  private KFCservlet servletMain;
  private KFCprofile profile;

  private KFCavaByLocationData servDataAva;
  private KFCsegmentByLocData servDataSEG;
  private KFCsegmentData servDataSEG2;
  private KFCcurrentStatusData servDataOV;
  private KFCbyURLData servDataURL;

  private String  viewDisplayed = null;


  /**
   * Keeps its own servlet and profile references next to the superclass copies, and sets the
   * inherited helpURL for the help link.
   */
  public KFCxmlCurrentStatus(KFCservlet servletMain, PrintWriter writer, KFCprofile profile) {
    super(servletMain, writer, profile);
    String signature = "[KFCxmlCurrentStatus:KFCxmlCurrentStatus] ";
    this.servletMain = servletMain;
    this.profile     = profile;
    this.servletMain.debugLog(this.profile.getSessionId(), 2, signature, "Entry:");

    this.writer = writer;
    helpURL  = "/candlePDA/help/kfoavail.htm";
  }


  // This is where the API is called.
  public boolean processRequest(String url, int port) {
    String signature = "[KFCxmlCurrentStatus:processRequest] ";
    servletMain.debugLog(profile.getSessionId(), 2, signature, null);

    String intructionSet = null;

    int unrecognized = 0;
    int columnIdx  = 0;

    // Current status API request code
    int requestPayload = 13;

    int scrollIdx    = 0;
    int scrollType    = 0;
    int scrollIdx2    = 0;
    int scrollType2    = 0;
    int rc            = 0;

    byte[] apiReq;

    String errMsg;

    servletMain.debugLog(profile.getSessionId(), 2, signature,
                        "lastReportRequest="+profile.lastReportRequest+" lastReportView="+profile.lastReportView);
    servletMain.debugLog(profile.getSessionId(), 2, signature,
                        "requestType="+requestPayload);

    byte[] apiResp;
    // A failed connect is caught through getErrors() before any request is built, so nothing is
    // sent on a broken session.
    KFCconnect sess = new KFCconnect(servletMain, url, port);
    if (sess.getErrors()) {
      servletMain.debugLog(profile.getSessionId(), 1, signature, "Failed to connect to Collector.");
      return false;
    }

    // Send the API request to the KFC Collector
    if ((apiReq = servletMain.buildRequest(requestPayload, profile.selectedLocation,
                                           profile.selectedURL, null,
                                           scrollIdx, profile.scrollContinueIdx,
                                           KFCservlet.NativeDebug, profile)
        ) == null) {
      servletMain.debugLog(profile.getSessionId(), 1, signature, "Failed to build request message.");
      return false;
    }

    // Reached only with a built message, which carries the selected location and URL, a scroll
    // index of 0 and the profile's continuation index.
    sess.sendRequest(apiReq);

    //----------------
    // READ INBOUND API data from the KFC Collector
    //---------------------
    if ((apiResp = sess.getResponse()) == null) {
      servletMain.debugLog(profile.getSessionId(), 1, signature, "Failed to process response.");
      return false;
    }
    servletMain.debugLog(profile.getSessionId(), 2, signature, "Calling JNI function.");

    // A new holder is created on every call, so data from an earlier request never stays in
    // servDataOV.
    servDataOV = new KFCcurrentStatusData(this);
    rc=mapData(apiResp, servDataOV, requestPayload);

    servletMain.debugLog(profile.getSessionId(), 2, signature, "Returned from JNI, rc="+rc);
    // Only rc 4, 2 and 5 count as failures that produce an error page; any other rc, including
    // unlisted ones, returns true.
    switch (rc) {
    case 4: // location not found
      errMsg = "Location "+profile.selectedLocation+" is no longer valid.";
      break;
    case 2: // URL not found
    case 5: // URL script not found
      errMsg = "URL<br><br><b>"+profile.selectedURLDisplay+
      "</b><br><br>is no longer being monitored.<br><br>"+
      "Click on <b>Change Transaction</b> to select a URL.";
      break;
    default:
      return true;
    }

    // The error page replaces the report, and false tells the caller that no report follows.
    writer.println("<html><body><font face=\"arial\">"+errMsg+"</font></body></html>");
    return false;
  }


  //OV Current Status Report
  public boolean writeCurrentStatusReport() {
    String sName = "[KFCxmlCurrentStatus:writeCurrentStatusReport] ";
    servletMain.debugLog(profile.getSessionId(), 2, sName, null);

    int alertButtonIdx = 0;
    String  zURL = profile.getResponse().encodeURL("/KFCservlet/kfcurlbyloc.html");
    String  AURL = profile.getResponse().encodeURL("/KFCservlet/kfcavaalert.html");
    String  goingTo = "?GOTOPAGE="+FORM_PARAM_BYURL;

    KFCprocessAlerts alertInfo = new KFCprocessAlerts(servletMain, writer, profile);

    double AppSrvPct  = 0.0;
    double SrvPct    = 0.0;
    double NetPct   = 0.0;



    // servDataOV must already exist, and only processRequest assigns it; when its dataSet flag is
    // false nothing is written and the caller gets false.
    if (servDataOV.dataSet == false) {
      return false;
    }

    writeCurrentStatusReportCall(servDataOV);

    return true;
  }

  // =============================================================================
  //-- Utility
  public void getAlertsReport() {
    String sName = "[KFCxmlCurrentStatus:getAlertsReport] ";
    servletMain.debugLog(profile.getSessionId(), 2, sName, null);

    //encode the kfcavaalert.html url
    String AURL = profile.getResponse().encodeURL("/kfcavaalert.html");
    // Forwarding failures are only logged at level 1, so the caller cannot tell whether the alerts
    // page was shown.
    try {
      servletMain.gotoPage(AURL, profile);
    } catch (ServletException e) {
      servletMain.debugLog(profile.getSessionId(), 1,
                         sName, "Error: "+e);
    } catch (IOException ioe) {
      servletMain.debugLog(profile.getSessionId(), 1,
                         sName, "Error: "+ioe);
    }
    return;
  }

  //-- Utility
  //-- Reduce URL length when displaying in forms and HTML.
  public String formatURLDisplay(String inURL) {
    String sName = "[KFCxmlCurrentStatus:formatURLDisplay] ";
    servletMain.debugLog(profile.getSessionId(), 2, sName, null);

    int max_tail = 9;

    String outURL       = inURL;

    StringTokenizer scr_st;

    if (inURL.regionMatches(true, 0, "http://www.", 0, 11)) {
      outURL = inURL.substring(11);
    } else if (inURL.regionMatches(true, 0, "http://", 0, 7)) {
      outURL = inURL.substring(7);
    } else if (inURL.regionMatches(true, 0, "kfcscript:", 0, SCRIPT_TAG_LEN)) {
      String tempStr = inURL.substring(SCRIPT_TAG_LEN);
      scr_st = new StringTokenizer(tempStr,"/");
      scr_st.nextToken();
      outURL = scr_st.nextToken();
    }

    if (outURL.length() > MAX_URL_DSP_LEN) {
      outURL = outURL.substring(0, max_tail)+"..."+outURL.substring(outURL.length()-max_tail,outURL.length());    //-- Return both head, tail
    }

    servletMain.debugLog(profile.getSessionId(), 3, sName,
                "inURL<"+inURL+"> outURL<"+outURL+">");

    return outURL;
  }  // end-formatURLDisplay

  // This method is used solely for writing data for the OA
  // report in XML format
   public boolean writeReport(byte[] output, String org) {
     servletMain.debugLog(profile.getSessionId(), 2, "[KFCxmlCurrentStatus:writeReport] ", "Entry.");

    String  zURL = profile.getResponse().encodeURL("/KFCservlet/kfcurlbyloc.html");
    String  AURL = profile.getResponse().encodeURL("/KFCservlet/kfcavaalert.html");
    String  goingTo = "?GOTOPAGE="+FORM_PARAM_BYURL;

    KFCprocessAlerts alertInfo = new KFCprocessAlerts(servletMain, writer, profile);

    double AppSrvPct  = 0.0;
    double NetPct   = 0.0;
    double SrvPct    = 0.0;
    int alertButtonIdx = 0;
    int ndx = 0;

    // write XML doc
    writer.println("<REQUEST id=\"111\">");
    writer.println("<PARMS>");
    writer.println("<org>" + org + "</org>");
    writer.println("</PARMS>");
    writer.println("<DATA>");

    if (servDataOV != null) {
      writer.println("<ROW>");

      // Each percentage is computed only when its count is positive, so a zero count leaves 0.0
      // instead of dividing by zero; 3 server problems out of 12 servers gives 300/12 = 25.
      // Network problems are divided by the server count as well.
      if (servDataOV.appSrvCt > 0)
        AppSrvPct  = (servDataOV.appSrvProbCt * 100)/servDataOV.appSrvCt;
      if (servDataOV.srvCt > 0) {
        SrvPct   = (servDataOV.srvProbCt * 100)/servDataOV.srvCt;
        NetPct  = (servDataOV.netProbCt * 100)/servDataOV.srvCt;
      }

      writer.println("<AppPercent>" + AppSrvPct + "</AppPercent>");
      writer.println("<ServerPercent>" + SrvPct + "</ServerPercent>");
      writer.println("<NetworkPercent>" + NetPct + "</NetworkPercent>");
      writer.println("</ROW>");
    } else {
      // Without data, DATA holds plain text instead of a ROW, so a reader must handle both shapes.
      writer.println("No data available");
    }
    writer.println("</DATA>");
    writer.println("</REQUEST>");

    return true;
  }  //writeReport

}  // End-class-END
