/*
 * Servlet for the database side of the application: at start-up it sets up logging, loads the JDBC
 * driver, builds the schema, the manager and its record handlers, and starts a recovery thread. It
 * stores itself in the servlet context as KFC_DB so other servlets can reach its connection and
 * logger. POST bodies are split into type|data lines that are offered to every handler for
 * insertion. getData runs parameterised queries on one shared connection under this object's lock.
 * The remaining methods format times, log SQL errors and return the configured connection
 * settings.
 */
package lordaria;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kfcutil.KFC_Debug;

public final class KFC_Database extends HttpServlet {
  public static String ID = "@(#) $Header: $";
  public static String MAINT = "@(#)";

  public static final String DEFAULT_DEBUG_FILENAME = "lordaria.log";


  // From setup file.
  public static final String PARM_DATABASE_DRIVER = "KFC_Database_Driver";
  public static final String PARM_DATABASE_CONNECT = "KFC_Database_Connect";
  public static final String PARM_DATABASE_USER_ID = "KFC_Database_User";
  public static final String PARM_DATABASE_PASSWORD = "KFC_Database_User_Password";

  /**
   * Set when init stops early because the context path or the debug file is not available.
   */
  private boolean errors = false;
  public KFC_Debug debug;
  /**
   * Two-digit zero-padded formatter for CandleTime, so 7 becomes 07.
   */
  private NumberFormat numF = new DecimalFormat("00");

  protected String dbDriver;
  protected String dbConnect;
  protected String dbUser;
  protected String dbPassword;

  protected String query;
  protected String update;

  protected String reserveFileName;
  protected String allTableName = "";
  protected String[] tableName;
  protected int[] purgeIndex;

  /**
   * Connection, current statement and latest result set for getData; getData and isClosed touch
   * them only while holding this object's lock.
   */
  protected Connection con;
  protected DatabaseMetaData dma;
  protected Statement stmt;
  protected ResultSet rs;

  protected boolean gate = false;

  public ServletConfig config;
  public String contextPath = null;


  /**
   * Built in init in this order; handlers such as KFC_JdbcAva read jdbcSchema through their parent
   * reference, and jdbcObj is the list that doPost feeds.
   */
  public KFC_JdbcSchema jdbcSchema;
  public KFC_JdbcManager jdbcMgr;
  public KFC_JdbcGeneric[] jdbcObj;
  KFC_JdbcRecoverThread JdbcThr;


  /** Initialize the servlet.
   * This is invoked by the infrastructure in response to parsing web.xml during
   * application deployment.
   * @param config - configuration parms.
   */
  public void init(ServletConfig config) throws ServletException {
    String sName = "[KFC_Database:init()]";
    super.init(config);

    ServletContext sc = config.getServletContext();
    // getRealPath returns null when the container cannot map the root to the file system; without
    // a path the debug file cannot be placed, so init returns before any database setup.
    if ((contextPath = sc.getRealPath("/")) != null) {
      // The trailing separator lets the debug file name be appended directly.
      if (!contextPath.endsWith(File.separator)) contextPath += File.separator;
      log(sName + " contextPath<" + contextPath + ">");
    } else {
      log(sName + " Error: Cannot determine path.");
      errors = true;
      return;
    }

    // Debugging
    //   Parameter - obtain from config parameter (i.e. from web.xml)
    //      If not specified, then take default.
    String traceFile = config.getInitParameter("KFC_Debug_File");
    if (traceFile == null) {
      traceFile = DEFAULT_DEBUG_FILENAME;
    }
    // The configured name, or the default lordaria.log, is placed under the context root.
    traceFile = contextPath + traceFile;
    log(sName + " debugFile=" + traceFile);

    debug = new KFC_Debug(traceFile);

    // Check out the status of the log file.
    if ( !debug.isValid() ) {
      log(sName + " Error: Can't create debug file." );
      errors = true;
      return;
    }

    // Debug Level
    //   Parameter - obtain from config parameter (i.e. from web.xml)
    //      If not specified, then take default.
    try {
      String level = config.getInitParameter("debug");
      if (level != null) {
        // A non-numeric level is logged and the logger keeps its current level; a missing
        // parameter changes nothing.
        int debugLevel = Integer.parseInt(level);
        debug.setDebugLevel(debugLevel);
        debug.log(2, sName, "debug set to <" + debugLevel +
                                                    ">");
      }
    } catch (NumberFormatException e) {
      debug.log(1, sName, e.getMessage());
    }

  // more debug
  debug.log(2, sName, getClass().hashCode() + " ");

  // Make this instance available to other servlets in the application
  sc.setAttribute("KFC_DB", this);

  // Missing parameters stay null, and a null driver name makes Class.forName fail inside the try
  // below.
  dbDriver = config.getInitParameter(PARM_DATABASE_DRIVER);
  dbConnect = config.getInitParameter(PARM_DATABASE_CONNECT);
  dbUser = config.getInitParameter(PARM_DATABASE_USER_ID);
  dbPassword = config.getInitParameter(PARM_DATABASE_PASSWORD);

  try {
    debug.log(2, sName,
              "Jdbc driver:"+dbDriver);
    debug.log(2, sName,
              "Jdbc URL:   "+dbConnect);
    debug.log(2, sName,
              "Jdbc User:  "+dbUser);
    debug.log(2, sName,
              "Jdbc Pwd:   "+(dbPassword == null ? "null" : "********"));
    // Loading the driver class registers it with DriverManager, which getData relies on; any
    // failure in this block is rethrown as ServletException, so the servlet does not start.
    Class.forName(dbDriver);
    jdbcSchema = new KFC_JdbcSchema(this);
    jdbcMgr = new KFC_JdbcManager(this);
    jdbcObj = jdbcMgr.getAllJdbcObj();
    JdbcThr = new KFC_JdbcRecoverThread(this);
    // The recovery thread starts last, once the schema and handlers exist.
    JdbcThr.start();
  } catch(Exception e) {
    e.printStackTrace();
    throw new ServletException(e);
  } //end-try-catch
  }  //init(ServletConfig config)

  /** Store the posted lines "type|field|...", and answer how many were stored. */
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String sName = "[KFC_Database:doPost] ";
    debug.log(2, sName, "Entry: from " + req.getRemoteAddr());
    int lines = 0;
    int stored = 0;
    BufferedReader in = req.getReader();
    String line;
    // Lines without a '|' are skipped and not counted. For surl|a|b the type is surl and the data
    // a|b, since only the first bar splits.
    while ((line = in.readLine()) != null) {
      int sep = line.indexOf('|');
      if (sep < 0) continue;
      lines++;
      boolean ok = false;
      // The non-short-circuit |= calls every handler's insert even after one succeeds; a line
      // counts as stored if any handler accepted it.
      for (int i = 0; i < jdbcObj.length; i++) {
        ok |= jdbcObj[i].insert(line.substring(0, sep), line.substring(sep + 1));
      }
      if (ok) stored++;
    }
    debug.log(2, sName, stored + " of " + lines + " lines stored");
    // The reply is a plain-text summary such as 3 of 4 lines stored.
    res.setContentType("text/plain");
    res.getWriter().println(stored + " of " + lines + " lines stored");
  } //end-doPost()

  /** Run a query, its values bound as parameters, on this servlet's own connection. */
  public synchronized ResultSet getData(String sql, Object... values) {
    String sName = "[KFC_Database:getData] ";
    debug.log(2, sName, sql);
    try {
      // A missing, closed or unreadable connection is reopened with the stored credentials before
      // the statement is prepared.
      if (isClosed()) {
        con = DriverManager.getConnection(dbConnect, dbUser, dbPassword);
      }
      // Under JDBC, closing the previous statement also closes its result set, so a caller must
      // finish with one ResultSet before the next getData call.
      if (stmt != null) stmt.close();
      PreparedStatement ps = con.prepareStatement(sql);
      // JDBC parameters are 1-based, so values[0] binds to the first ? in the SQL.
      for (int i = 0; i < values.length; i++) {
        ps.setObject(i + 1, values[i]);
      }
      stmt = ps;
      query = sql;
      rs = ps.executeQuery();
      return rs;
    } catch (SQLException e) {
      // The error is logged and turned into a null return, which callers have to check for.
      displaySQLErrMsg(e);
      return null;
    }
  } //end-getData()

  /**
   * A missing connection, or one whose state cannot be read, counts as closed, so getData opens a
   * new one.
   */
  public synchronized boolean isClosed(){
    try {
      if (con == null) return true;
      else return con.isClosed();
    } catch (SQLException e){
      displaySQLErrMsg(e);
      return true;
    } //end-try-catch
  } //end-isClosed()

  public void displaySQLErrMsg(SQLException sqlerr) {
    String sName = "[KFC_JdbcGeneric:displaySQLErrMsg] ";

    debug.log(1, sName, "SQLException:");
    // Follows the exception chain so that the state, message and vendor code of each linked error
    // are logged.
    while(sqlerr != null) {
      debug.log(1, sName, sqlerr.getSQLState());
      debug.log(1, sName, sqlerr.getMessage());
      debug.log(1, sName, String.valueOf(sqlerr.getErrorCode()));
      sqlerr=sqlerr.getNextException();
    }
  } //end-displaySQLErrMsg(SQLException sqlerr)

  /**
   * Multiplying by 1000L keeps the milliseconds in long arithmetic, where int seconds times 1000
   * would overflow. Example: 946684800 is 2000-01-01 00:00:00 GMT and gives 1000101000000000,
   * while 0 gives 0700101000000000.
   */
  public String CandleTime(int inputTime) {
    String  formatTime  = "";
    String  year        = "";
    String  msec        = "000";

    //-- inputTime is seconds since the epoch, formatted in GMT as
    //--  CYYMMDDhhmmssmmm  (C: 0 before 2000, 1 from 2000 on)

    Date date = new Date(inputTime * 1000L);
    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    cal.setTime(date);
    int cYear = cal.get(Calendar.YEAR);
    int cMon = cal.get(Calendar.MONTH)+1;
    int cDay = cal.get(Calendar.DAY_OF_MONTH);
    int cHour = cal.get(Calendar.HOUR_OF_DAY);
    int cMin = cal.get(Calendar.MINUTE);
    int cSec = cal.get(Calendar.SECOND);

    if (cYear < 2000) {
      year = formatTime+"0";
    } else {
      year = formatTime+"1";
    }

    // Characters 2 and 3 of the year give its last two digits; int seconds cover about 1901 to
    // 2038, so the year always has four digits.
    year = year+String.valueOf(cYear).substring(2,4);
    formatTime = year+numF.format(cMon)+numF.format(cDay)+numF.format(cHour)+
        numF.format(cMin)+numF.format(cSec) + msec;

    return formatTime;
  } //end-CandleTime(int inputTime)

  public void putStackTrace(Throwable th) {
      th.printStackTrace();
  } //end-putStackTrace(Throwable th)

  public String toString() {
    String dbInfo = "dbDriver="+dbDriver+","+
                    "dbConnect="+dbConnect+
                    "dbUser="+dbUser+
                    "dbPassword="+dbPassword;
    return dbInfo;
  } //end-toString()

  public String getDBDriver() {
    return dbDriver;
  }

  public String getDBConnect() {
    return dbConnect;
  }

  public String getDBUser() {
    return dbUser;
  }

  public String getDBPassword() {
    return dbPassword;
  }

} // end-class-KFC_Database
