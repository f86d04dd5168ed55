/*
 * Exercises the receiver through the embedded server: tests post pipe-separated record lines to
 * /lordaria, then check the reply, the stored rows over a JDBC connection of their own, and the
 * text of lordaria.log in the webapp copy. The server and database are shared with every other
 * test class, so rows from elsewhere stay in the tables, and each query filters on a URL only its
 * own test posts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import lordaria.KFC_Database;

/** The receiver: start-up, stored records, the reserve file, CandleTime. */
public class KFC_DatabaseTest {

  @BeforeClass
  public static void start() throws Exception {
    KFCtestServer.start();
  }

  static String post(String lines) throws Exception {
    return KFCtestServer.post("/lordaria", "text/plain", lines.getBytes()).trim();
  }

  /**
   * Returns the first column of the first row as text; the query must yield a row, because the
   * result of next() is not checked before reading.
   */
  static String count(String sql) throws Exception {
    try (Connection c = KFCtestServer.connect()) {
      ResultSet rs = c.createStatement().executeQuery(sql);
      rs.next();
      return rs.getString(1);
    }
  }

  static String log() throws Exception {
    return new String(Files.readAllBytes(KFCtestServer.WEBAPP.resolve("lordaria.log")));
  }

  @Test
  public void startUpLogsTheSettingsWithTheirPasswordMasked() throws Exception {
    String log = log();
    assertTrue(log.contains("Jdbc driver:org.h2.Driver"));
    assertTrue(log.contains("Jdbc Pwd:   ********"));
  }

  @Test
  public void postStoresGoodLinesAndDiscardsBadOnes() throws Exception {
    // Only the first two lines count: the third has "soon" where the others have a time, the
    // fourth has only three fields, and the fifth starts with a type no other line uses.
    assertEquals("2 of 5 lines stored", post(
        "surl|http://post.example.com/|boston|1261217103000000|200|420\n"
        + "aurl|acme/O'Brien|http://post.example.com/|1|200|350|1|2048|5|4096|boston|1261217103000000\n"
        + "surl|http://post.example.com/bad|boston|soon|200|1\n"
        + "pscr|acme/short|boston\n"
        + "nope|http://post.example.com/|boston|1261217103000000|200|420\n"));
    assertEquals("1", count("SELECT COUNT(*) FROM URLSAMPLE WHERE URL = 'http://post.example.com/' AND ResponseTime = 420"));
    // The apostrophe in the script name checks that it is stored unchanged.
    assertEquals("acme/O'Brien", count("SELECT Script FROM SCRIPTURL WHERE URL = 'http://post.example.com/'"));
    assertTrue(log().contains("Bad format. Data discarded - http://post.example.com/bad|boston|soon|200|1"));
    assertTrue(log().contains("Bad format. Data discarded - acme/short|boston"));
  }

  @Test
  public void recordsAreKeptWhileTheDatabaseIsDownAndStoredAfter() throws Exception {
    Path reserve = KFCtestServer.WEBAPP.resolve("reserve.ava");
    String line = "purl|http://reserve.example.com/|boston|1261217103000000|200|99";
    try (Connection exclusive = KFCtestServer.connect()) {
      // In H2's exclusive mode other connections cannot work, so the receiver cannot store the
      // line and must keep it in reserve.ava; mode 0 then lets it in again.
      exclusive.createStatement().execute("SET EXCLUSIVE 2");
      assertEquals("0 of 1 lines stored", post(line + "\n"));
      assertEquals(line, new String(Files.readAllBytes(reserve)).trim());
      exclusive.createStatement().execute("SET EXCLUSIVE 0");
    }
    // Polls up to 100 times at 200 ms, about 20 seconds, for the recovery thread, which runs every
    // three seconds, to store the kept line and remove the file.
    for (int i = 0; i < 100 && Files.exists(reserve); i++) Thread.sleep(200);
    assertFalse(Files.exists(reserve));
    assertEquals("1", count("SELECT COUNT(*) FROM URLSUMMARY WHERE URL = 'http://reserve.example.com/'"));
  }

  @Test
  public void candleTimeHasTwoDigitFieldsAndTheCentury() {
    KFC_Database db = KFCtestServer.db();
    // The expected digits are the UTC readings of the two instants, with the year counted from
    // 1900 in three digits, so the later instant starts with 1 and the earlier one with 0.
    assertEquals("1030306133328000", db.CandleTime(1046957608));
    assertEquals("0991231235959000", db.CandleTime(946684799));
  }
}
