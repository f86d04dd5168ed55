/*
 * Builds report data objects directly rather than over HTTP: a KFCheaderReqSM3 on the running
 * servlet, with a discarded writer and a parameterless profile, serves as the context from which
 * KFCscriptURL and KFCdataSummarySM3 read, and their counts, entries and sort results are checked.
 * Script URL records reach the database by posting to /lordaria, SM3 rows by direct inserts, all
 * stamped relative to now so they fall inside or outside the report's default 24-hour period.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/** Script URL data and response-time distribution data, for the period of a header request report. */
public class KFCdataTest {

  @BeforeClass
  public static void start() throws Exception {
    KFCtestServer.start();
  }

  static KFCreport report(KFCprofile profile) throws Exception {
    // The page text goes to a StringWriter that is never read; the tests look only at the data
    // objects.
    return new KFCheaderReqSM3(KFCtestServer.servlet(), new PrintWriter(new StringWriter()), profile);
  }

  static String aurl(String script, String url, int seq, int status, int resp, int pageSize, int objects,
      String location, String time) {
    // Fields follow the posted aurl order; documents is fixed at 1 and object size is objects
    // times 100, so 6 objects give 600.
    return "aurl|" + script + "|" + url + "|" + seq + "|" + status + "|" + resp + "|1|" + pageSize + "|"
        + objects + "|" + (objects * 100) + "|" + location + "|" + time + "\n";
  }

  static String entry(KFCscriptURLEntry e) {
    return e.url + " " + e.sequence + " " + e.status + " " + e.respTime + " " + e.documents + " " + e.pageSize
        + " " + e.objectCount + " " + e.objectSize + " " + e.location;
  }

  @Test
  public void scriptURLsOfTheOrganizationInThePeriod() throws Exception {
    // t1 and t2 are ten and twenty minutes back, inside the period; the 30-hour row is outside it.
    String t1 = KFCtestServer.ago(600), t2 = KFCtestServer.ago(1200);
    String b = "http://www.b.example.com/";
    assertTrue(KFCtestServer.post("/lordaria", "text/plain", (
        aurl("orgx/login", b, 1, 200, 300, 1000, 4, "chicago", t1)
        + aurl("orgx/login", b, 1, 200, 500, 3000, 6, "boston", t2)
        + aurl("orgx/login", "https://A.example.com/", 2, 200, 900, 10, 1, "boston", t1)
        + aurl("orgx/login", b, 1, 500, 9999, 10, 1, "boston", t1)
        + aurl("orgx/login", b, 1, 200, 9999, 10, 1, "boston", KFCtestServer.ago(30 * 3600))
        + aurl("orgy/login", b, 1, 200, 9999, 10, 1, "boston", t1)).getBytes()).startsWith("6 of 6"));
    KFCreport report = report(KFCtestServer.profile());

    // Only the two URLs of orgx in the period with status 200 remain, because b's two samples
    // merge into one entry: response time (300+500)/2 = 400 and page size (1000+3000)/2 = 2000,
    // which shows the status 500 row was left out.
    KFCscriptURL all = new KFCscriptURL(report, "orgx");
    assertEquals(2, all.getCount());
    assertTrue(all.sortData(1));
    assertEquals("https://A.example.com/ 2 200 900 1 10 1 100 boston", entry(all.getData(0)));
    assertEquals(b + " 1 200 400 1 2000 6 600 boston", entry(all.getData(1)));
    assertTrue(all.sortData(2));
    assertEquals(900, all.getData(0).respTime);
    // sortData returns false for a key this data does not sort by, here 3.
    assertFalse(all.sortData(3));

    KFCscriptURL one = new KFCscriptURL(report, "orgx/login", b);
    assertEquals(1, one.getCount());
    assertEquals(400, one.getData(0).respTime);
    // With the extra 0L argument each sample stays its own entry, which key 2 orders from slowest
    // to fastest.
    KFCscriptURL samples = new KFCscriptURL(report, "orgx/login", b, 0L);
    assertEquals(2, samples.getCount());
    assertTrue(samples.sortData(2));
    assertEquals(500, samples.getData(0).respTime);
    assertEquals(300, samples.getData(1).respTime);
  }

  /**
   * Inserts a ten-minute-old row with both time columns set to time and status 200; refer, when
   * given, fills the extra last column that the SM3OBJ rows carry.
   */
  static void page(String table, String url, String query, int time, String refer) throws Exception {
    if (refer == null) {
      KFCtestServer.insert(table, url, query, "N/A", Long.valueOf(KFCtestServer.ago(600)), time, time, 200);
    } else {
      KFCtestServer.insert(table, url, query, "N/A", Long.valueOf(KFCtestServer.ago(600)), time, time, 200, refer);
    }
  }

  static String buckets(KFCentrySummarySM3 e) {
    return e.url + " " + e.bucket1 + " " + e.bucket2 + " " + e.bucket3 + " " + e.bucket4;
  }

  @Test
  public void responseTimeDistributionInFourBands() throws Exception {
    String p = "http://dist.example.com/p";
    // The times sit on each side of 1000, 5000 and 15000, and the expected counts 1 2 2 1 show
    // each edge value falls in the lower band.
    for (int time : new int[] {1000, 1001, 5000, 5001, 15000, 15001}) page("SM3HTTP", p, "a=1", time, null);
    // Rows with query N/A are reported under the bare URL and the others under url?query, so this
    // URL yields two entries, while the other URL is left out by the p filter.
    page("SM3HTTP", p, "N/A", 0, null);
    page("SM3HTTP", p, "N/A", 100000, null);
    page("SM3HTTP", p, "N/A", 100000, null);
    page("SM3HTTP", "http://dist.example.com/other", "N/A", 0, null);
    KFCprofile profile = KFCtestServer.profile();

    KFCdataSummarySM3 pages = new KFCdataSummarySM3(report(profile), p, null, "RespTime", false);
    assertEquals(2, pages.getCount());
    assertEquals(p + " 1 0 0 2", buckets(pages.getData(0)));
    assertEquals(p + "?a=1 1 2 2 1", buckets(pages.getData(1)));
    assertFalse(pages.sortData(2));

    // With trimURLDisplay the query part is dropped and both entries merge: 1+1, 0+2, 0+2, 2+1
    // gives 2 2 2 3.
    profile.trimURLDisplay = true;
    KFCdataSummarySM3 trimmed = new KFCdataSummarySM3(report(profile), p, null, "RespTime", false);
    assertEquals(1, trimmed.getCount());
    assertEquals(p + " 2 2 2 3", buckets(trimmed.getData(0)));
  }

  @Test
  public void objectsOfTheReferringPageSortedByURL() throws Exception {
    String p = "http://obj.example.com/page";
    page("SM3OBJ", "http://obj.example.com/z.css", "N/A", 200, p);
    page("SM3OBJ", "http://obj.example.com/z.css", "N/A", 6000, p);
    page("SM3OBJ", "https://obj.example.com/b.gif", "N/A", 20000, p);
    page("SM3OBJ", "http://obj.example.com/z.css", "N/A", 200, "http://obj.example.com/other");
    // A null first argument takes every object of referring page p; the row referred from the
    // other page is left out, so z.css counts 200 in band 1 and 6000 in band 3.
    KFCdataSummarySM3 objects = new KFCdataSummarySM3(report(KFCtestServer.profile()), null, p, "HeaderResolve", true);
    assertEquals(2, objects.getCount());
    assertTrue(objects.sortData(1));
    assertEquals("https://obj.example.com/b.gif 0 0 0 1", buckets(objects.getData(0)));
    assertEquals("http://obj.example.com/z.css 1 0 1 0", buckets(objects.getData(1)));
    KFCdataSummarySM3 one = new KFCdataSummarySM3(report(KFCtestServer.profile()), "http://obj.example.com/z.css", p, "HeaderResolve", true);
    assertEquals(1, one.getCount());
  }
}
