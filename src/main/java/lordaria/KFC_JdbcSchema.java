/*
 * Reads the column metadata of every table once, in the constructor, and keeps for each
 * upper-cased table name a comma-separated column list and a vector of JDBC type codes. Both are
 * appended in the same loop step, so the n-th type belongs to the n-th column. getInsertStmt opens
 * an INSERT that the caller completes with values and a closing parenthesis. Both lookups
 * upper-case their argument, so a table name matches in any case.
 */
package lordaria;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/** The columns and types of the receiver's tables, learned from the database's metadata. */
public class KFC_JdbcSchema {

  protected KFC_Database parent;
  private Hashtable<String, String> columnList = new Hashtable<String, String>();
  private Hashtable<String, Vector<Integer>> columnTypes = new Hashtable<String, Vector<Integer>>();

  public KFC_JdbcSchema(KFC_Database parent) {
    String sName = "[KFC_JdbcSchema:KFC_JdbcSchema] ";
    this.parent = parent;
    try (Connection c = DriverManager.getConnection(parent.getDBConnect(), parent.getDBUser(),
                                                    parent.getDBPassword())) {
      ResultSet cols = c.getMetaData().getColumns(null, null, "%", "%");
      while (cols.next()) {
        // Rows of the INFORMATION_SCHEMA schema are skipped, so the database's system tables get
        // no entry.
        if ("INFORMATION_SCHEMA".equals(cols.getString("TABLE_SCHEM"))) continue;
        String table = cols.getString("TABLE_NAME").toUpperCase();
        String column = cols.getString("COLUMN_NAME");
        String list = columnList.get(table);
        // A table whose rows arrive as columns A then B ends with the list "A, B" under its
        // upper-cased name.
        columnList.put(table, list == null ? column : list + ", " + column);
        if (!columnTypes.containsKey(table)) columnTypes.put(table, new Vector<Integer>());
        columnTypes.get(table).addElement(cols.getInt("DATA_TYPE"));
      }
      parent.debug.log(2, sName, "Tables: " + columnList.keySet());
    } catch (SQLException e) {
      // On an SQL failure the maps keep whatever was read before it, and tables not reached give
      // null from both lookups.
      parent.displaySQLErrMsg(e);
    }
  }

  /** "INSERT INTO table (columns) VALUES (", or null for a table not known. */
  public String getInsertStmt(String table) {
    String list = columnList.get(table.toUpperCase());
    return list == null ? null : "INSERT INTO " + table + " (" + list + ") VALUES (";
  }

  /** The java.sql.Types of the table's columns, in column order. */
  public Vector<Integer> getColumnTypes(String table) {
    return columnTypes.get(table.toUpperCase());
  }

} //end-class-KFC_JdbcSchema
