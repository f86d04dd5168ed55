/*
 * Drives the header request report over HTTP: each test inserts SM3HTTP rows aged a number of
 * seconds before now, fetches kfcheaderreq.html and inspects the HTML row of each URL. Clearing
 * the cookies before each test starts a new session, so parameters the report keeps, such as FIND,
 * do not carry over between tests. Rows from earlier tests stay in the shared database, which is
 * why each test uses host names of its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The header request report and the history page. */
public class KFCheaderReqSM3Test {

  static final String PAGE = "/KFCservlet/kfcheaderreq.html";

  @BeforeClass
  public static void start() throws Exception {
    KFCtestServer.start();
  }

  @Before
  public void newSession() {
    KFCtestServer.newSession();
  }

  /** A page request of SM3HTTP. */
  static void request(String url, int secondsAgo, int respTime, int headerResolve, int statusCode) throws Exception {
    KFCtestServer.insert("SM3HTTP", url, "N/A", "N/A", Long.valueOf(KFCtestServer.ago(secondsAgo)),
        respTime, headerResolve, statusCode);
  }

  /** The table row of the page that shows url. */
  static String row(String page, String url) {
    // Finds the link text of url, then cuts from the nearest "<tr" before it up to, but not
    // including, the "</tr>" after it; the text must match exactly, and null means the URL is not
    // shown.
    int at = page.indexOf(">" + url + "</font></small></a>");
    if (at < 0) return null;
    return page.substring(page.lastIndexOf("<tr", at), page.indexOf("</tr>", at));
  }

  @Test
  public void allURLsOneRowEachWithHeaderTimeCountsAndBand() throws Exception {
    // The mean header time of hdr-a is (400+600+800)/3 = 600 ms, shown as 0.60 in the good band;
    // hdr-b's 16000 ms shows as 16.00 in the bad band.
    request("http://hdr-a.example.com/", 600, 900, 400, 200);
    request("http://hdr-a.example.com/", 600, 100, 600, 304);
    request("http://hdr-a.example.com/", 600, 100, 800, 304);
    request("http://hdr-b.example.com/", 600, 20000, 16000, 200);
    String page = KFCtestServer.get(PAGE);
    assertTrue(page.contains("<b>Header Requests by URL</b>"));
    // The report time needs two-digit day and month fields, a four-digit year, a three-letter day
    // name, the clock time in brackets and one more word.
    assertTrue(page.matches("(?s).*\\d\\d/\\d\\d/\\d{4} \\w{3} \\(\\d\\d:\\d\\d:\\d\\d\\) \\w+<br>.*"));
    String a = row(page, "http://hdr-a.example.com/");
    assertTrue(a, a.contains("rsp_good.gif\"><font color=\"#000099\" face=\"arial\" size=\"2\">0.60<"));
    // The 2 then 1 match hdr-a's two 304 rows and one 200 row; the single URL view below shows the
    // same order.
    assertTrue(a, a.contains(">2</font></td>\n<td align=\"center\" nowrap><font color=\"#000099\" face=\"arial\" size=\"2\">1<"));
    assertTrue(a, a.contains("kfcheaderreq.html"));
    // The drill-down link carries VIEW=2, the period and the encoded URL, with the ampersands
    // written as &amp; inside the HTML.
    assertTrue(a, a.contains("?VIEW=2&amp;HOURS=24&amp;URL=http%3A%2F%2Fhdr-a.example.com%2F\""));
    assertTrue(row(page, "http://hdr-b.example.com/").contains("rsp_bad.gif\"><font color=\"#000099\" face=\"arial\" size=\"2\">16.00<"));
  }

  @Test
  public void sortsByURLIgnoringSchemeAndCaseOrBySlowestHeaderTime() throws Exception {
    // Key 1 orders sort-a, sort-b, Sort-c, ignoring both https and the capital S; key 14 orders by
    // header time from slowest, so 9000, 3000 and 500.
    request("http://Sort-c.example.com/", 600, 100, 9000, 200);
    request("https://sort-a.example.com/", 600, 100, 3000, 200);
    request("http://sort-b.example.com/", 600, 100, 500, 200);
    String byURL = KFCtestServer.get(PAGE + "?SORTBYTYPE=1");
    assertTrue(byURL.indexOf("https://sort-a") < byURL.indexOf("http://sort-b"));
    assertTrue(byURL.indexOf("http://sort-b") < byURL.indexOf("http://Sort-c"));
    String byTime = KFCtestServer.get(PAGE + "?SORTBYTYPE=14");
    assertTrue(byTime.indexOf("http://Sort-c") < byTime.indexOf("https://sort-a"));
    assertTrue(byTime.indexOf("https://sort-a") < byTime.indexOf("http://sort-b"));
  }

  @Test
  public void periodFromHoursLeavesOutOlderRows() throws Exception {
    // The default period is 24 hours, so the 30-hour row never shows, and HOURS=2 also drops the
    // 5-hour row.
    request("http://period-5h.example.com/", 5 * 3600, 100, 100, 200);
    request("http://period-30h.example.com/", 30 * 3600, 100, 100, 200);
    String day = KFCtestServer.get(PAGE);
    assertTrue(day.contains(">http://period-5h.example.com/<"));
    assertFalse(day.contains("period-30h"));
    String twoHours = KFCtestServer.get(PAGE + "?HOURS=2");
    assertTrue(twoHours.contains("Report period:&nbsp;2 hours"));
    assertFalse(twoHours.contains("period-5h"));
    // With HOURS=0 no row is in the period, and the page shows both no-data messages.
    String none = KFCtestServer.get(PAGE + "?HOURS=0");
    assertTrue(none.contains("<i>No data for this period</i>"));
    assertTrue(none.contains("No data available"));
  }

  @Test
  public void findScrollsAndIsRememberedWhileBidxPagesTheKeptData() throws Exception {
    request("http://find-a.example.com/", 600, 100, 100, 200);
    request("http://find-b.example.com/", 600, 100, 100, 200);
    // FIND scrolls the list to the first match, so find-a, which sorts before it, is off the page,
    // and a later plain request keeps that position.
    String found = KFCtestServer.get(PAGE + "?FIND=find-b");
    assertTrue(found.contains(">http://find-b.example.com/<"));
    assertFalse(found.contains(">http://find-a.example.com/<"));
    assertFalse(KFCtestServer.get(PAGE).contains(">http://find-a.example.com/<"));
    // find-0 sorts before find-a, yet BIDX=0 does not show it: paging works on the data the
    // session already holds and does not read the table again.
    request("http://find-0.example.com/", 600, 100, 100, 200);
    String top = KFCtestServer.get(PAGE + "?BIDX=0");
    assertTrue(top.contains(">http://find-a.example.com/<"));
    assertFalse(top.contains("find-0"));
    // A BIDX that is not a number yields the error page.
    assertTrue(KFCtestServer.get(PAGE + "?BIDX=top").contains("could not be produced"));
  }

  @Test
  public void singleURLViewShowsOnlyThatURLAndItsServerRequests() throws Exception {
    request("http://one.example.com/", 600, 100, 100, 200);
    request("http://one.example.com/", 600, 100, 100, 304);
    request("http://one.example.com/", 600, 100, 100, 200);
    request("http://other.example.com/", 600, 100, 100, 200);
    // The single URL view keeps only one.example.com, and its row ends with the counts 1 and 2,
    // for one 304 and two 200 rows.
    String page = KFCtestServer.get(PAGE + "?VIEW=2&URL=" + URLEncoder.encode("http://one.example.com/", "UTF-8"));
    assertTrue(page.contains("<b>Header Requests for One URL</b>"));
    assertFalse(page.contains("other.example.com"));
    String one = row(page, "http://one.example.com/");
    assertTrue(one, one.contains("/KFCservlet/kfctranssummary.html"));
    assertTrue(one, one.contains("?VIEW=3&amp;HOURS=24&amp;URL=http%3A%2F%2Fone.example.com%2F\""));
    assertTrue(one, one.endsWith(">1</font></td>\n<td align=\"center\" nowrap><font color=\"#000099\" face=\"arial\" size=\"2\">2</font></td>\n"));
    // With TRIMURL the query and fragment are cut from the URL shown in bold.
    String trimmed = KFCtestServer.get(PAGE + "?TRIMURL=true&VIEW=2&URL=" + URLEncoder.encode("http://one.example.com/?q=1#top", "UTF-8"));
    assertTrue(trimmed.contains("<b>http://one.example.com/</b>"));
  }

  @Test
  public void everyRowUpToTheIndexBarStepIsOnThePage() throws Exception {
    // Twenty-five URLs numbered 10 to 34 have two digits each, so their text order matches their
    // number order.
    for (int i = 10; i < 35; i++) request("http://page-" + i + ".example.com/", 600, 100, 100, 200);
    String page = KFCtestServer.get(PAGE);
    for (int i = 10; i < 35; i++) assertTrue(page.contains(">http://page-" + i + ".example.com/<"));
  }

  @Test
  public void historyPageAndUnknownPage() throws Exception {
    // The history page only says no history is available, and an unknown page name gives the error
    // page.
    assertTrue(KFCtestServer.get("/KFCservlet/kfchistorical.html").contains("Sorry, no history"));
    assertTrue(KFCtestServer.get("/KFCservlet/kfcnothing.html").contains("could not be produced"));
  }
}
