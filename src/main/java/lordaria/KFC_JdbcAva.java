/*
 * Record handler for availability data: it turns a posted type code and its field text into an SQL
 * insert for the matching table, using the insert prefix from the parent's schema.
 */
package lordaria;

public class KFC_JdbcAva extends KFC_JdbcGeneric {
  public static String ID = "@(#) $Header:   P:/CTVC/KFO/MISC/+receiver+KFC_JdbcAva.java   1.0   06 Mar 2003 13:33:28   DEVUSER  $";
  public static String MAINT = "@(#)";

  public static final String[] AVA_TABLE_NAME = {"SCRIPTURL"};
  public static final int[] AVA_PURGE_INDEX = {14};
  public static final String AVA_RES_FILE = "reserve.ava";

  protected KFC_Database parent;

  /**
   * Passes the SCRIPTURL table, purge index 14 and reserve file reserve.ava to the generic
   * superclass.
   */
  public KFC_JdbcAva(KFC_Database parent) {
    super(parent,AVA_TABLE_NAME,AVA_PURGE_INDEX,AVA_RES_FILE,null);
    this.parent = parent;
  }

  public String parse(String t, String s) {
    String sName = "[KFC_JdbcAva:parse] ";
    String insertStmt = null;
    String tn;
    try {
      // Each code maps to one table; an unknown code returns null without a log entry.
      if (t.equals("surl")){
        tn = "URLSAMPLE";
      } else if (t.equals("sscr")){
        tn = "SCRSAMPLE";
      } else if (t.equals("purl")){
        tn = "URLSUMMARY";
      } else if (t.equals("pscr")){
        tn = "SCRSUMMARY";
      } else if (t.equals("aurl")){
        tn = "SCRIPTURL";
      } else {
        return null;
      }

      insertStmt = parent.jdbcSchema.getInsertStmt(tn);
      // With no prefix for the table, null is returned; otherwise genericValueStr adds the values
      // and the closing parenthesis ends the statement.
      if (insertStmt != null) {
        insertStmt += genericValueStr(s,tn);
        insertStmt += ")";
      }
    } catch (Exception e) {
      // Any exception, such as malformed field text, is logged with the discarded data and yields
      // null.
      parent.debug.log(1, sName,
                 "Bad format. Data discarded - " + s);
      insertStmt = null;
    }
    return insertStmt;
  }

} //end-class-KFC_JdbcAva
