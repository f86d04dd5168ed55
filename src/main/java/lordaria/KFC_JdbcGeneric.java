package lordaria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

/**
 * A receiver object: turns posted records into inserts on its own connection, and keeps the
 * records in its reserve file while the database can't be reached.
 */
public abstract class KFC_JdbcGeneric {

  protected KFC_Database parent;
  protected String[] tableName;
  protected int[] purgeIndex;
  protected String reserveFile;

  protected Connection con;
  protected Statement stmt;

  public KFC_JdbcGeneric(KFC_Database parent, String[] tableName, int[] purgeIndex,
                         String reserveFileName, Object unused) {
    this.parent = parent;
    this.tableName = tableName;
    this.purgeIndex = purgeIndex;
    this.reserveFile = parent.contextPath + reserveFileName;
    connect();
  }

  /** The insert statement for the record s of type t, or null. */
  public abstract String parse(String t, String s);

  public synchronized boolean isClosed() {
    try {
      return con == null || con.isClosed();
    } catch (SQLException e) {
      return true;
    }
  }

  public synchronized boolean connect() {
    try {
      con = DriverManager.getConnection(parent.getDBConnect(), parent.getDBUser(), parent.getDBPassword());
      stmt = con.createStatement();
      return true;
    } catch (SQLException e) {
      parent.displaySQLErrMsg(e);
      con = null;
      return false;
    }
  }

  /** The SQL value list of the record s (fields separated by '|') in the table's column order. */
  public String genericValueStr(String s, String table) throws Exception {
    Vector<Integer> types = parent.jdbcSchema.getColumnTypes(table);
    String[] field = s.split("\\|", -1);
    if (field.length != types.size()) {
      throw new Exception(table + " takes " + types.size() + " fields, not " + field.length);
    }
    String values = "";
    for (int i = 0; i < field.length; i++) {
      switch (types.elementAt(i)) {
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
        case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
          values += new BigDecimal(field[i].trim()).toPlainString();
          break;
        default:
          values += "'" + field[i].replace("'", "''") + "'";
      }
      if (i < field.length - 1) values += ",";
    }
    return values;
  }

  /** Parse the record s of type t and insert it; true when stored. */
  public synchronized boolean insert(String t, String s) {
    String sName = "[KFC_JdbcGeneric:insert] ";
    String insertStmt = parse(t, s);
    if (insertStmt == null) return false;
    parent.debug.log(3, sName, insertStmt);
    try {
      if (isClosed() && !connect()) {
        reserve(t + "|" + s);
        return false;
      }
      stmt.executeUpdate(insertStmt);
      return true;
    } catch (SQLException e) {
      parent.displaySQLErrMsg(e);
      if (isClosed() || String.valueOf(e.getSQLState()).startsWith("08")) {
        con = null;
        reserve(t + "|" + s);
      }
      return false;
    }
  }

  /** Append a record line to the reserve file. */
  protected void reserve(String line) {
    String sName = "[KFC_JdbcGeneric:reserve] ";
    try (PrintWriter out = new PrintWriter(new FileWriter(reserveFile, true))) {
      out.println(line);
      parent.debug.log(1, sName, "Database not reached. Kept in " + reserveFile + " - " + line);
    } catch (IOException e) {
      parent.debug.log(1, sName, "Error: " + e + ". Data lost - " + line);
    }
  }

  /** Store the lines of the reserve file, when it exists and the database can be reached. */
  public synchronized void recover() {
    String sName = "[KFC_JdbcGeneric:recover] ";
    File f = new File(reserveFile);
    if (!f.exists() || (isClosed() && !connect())) return;
    Vector<String> lines = new Vector<String>();
    try (BufferedReader in = new BufferedReader(new FileReader(f))) {
      String line;
      while ((line = in.readLine()) != null) lines.addElement(line);
    } catch (IOException e) {
      parent.debug.log(1, sName, "Error: " + e);
      return;
    }
    f.delete();
    parent.debug.log(2, sName, "Replaying " + lines.size() + " lines of " + reserveFile);
    for (String line : lines) {
      int sep = line.indexOf('|');
      if (sep > 0) insert(line.substring(0, sep), line.substring(sep + 1));
    }
  }

} //end-class-KFC_JdbcGeneric
