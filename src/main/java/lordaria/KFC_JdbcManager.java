/*
 * Builds a one-element array holding a KFC_JdbcAva bound to the given KFC_Database, and
 * getAllJdbcObj returns that same array.
 */
package lordaria;

/** Creates the receiver objects. */
public class KFC_JdbcManager {

  protected KFC_Database parent;
  protected KFC_JdbcGeneric[] jdbcObj;

  public KFC_JdbcManager(KFC_Database parent) {
    this.parent = parent;
    jdbcObj = new KFC_JdbcGeneric[] { new KFC_JdbcAva(parent) };
  }

  public KFC_JdbcGeneric[] getAllJdbcObj() {
    return jdbcObj;
  }

} //end-class-KFC_JdbcManager
