/*
 * Runs the current status report against a separate Java process started from
 * stubs/KFCcollector.java on the collector port given to the servlet, which answers each request
 * from target/test-status.txt. The status lines cover two locations and two URLs, and the tests
 * check the XML percentages, the overview page, the alerts redirect, URL shortening and the error
 * page when no collector answers. The process starts once for the class and is stopped after it;
 * the last test stops and restarts it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/** Current status from the Collector, here the stand-in of stubs/ on a free port. */
public class KFCxmlCurrentStatusTest {

  static final String PAGE = "/KFCservlet/kfcxmlcurrentstatus.html";
  static Process collector;

  @BeforeClass
  public static void start() throws Exception {
    KFCtestServer.start();
    Path status = Paths.get("target", "test-status.txt");
    // All locations give app 1 of 3, server 1 of 3 and network 1 of 3, each 33.0; east alone gives
    // app 1 of 2, server 1 of 2 and network 0.
    Files.write(status, ("east|http://www.shop.example.com/|app|none\n"
        + "east|http://www.shop.example.com/|srv|server\n"
        + "east|http://news.example.com/|app|network\n"
        + "east|http://news.example.com/|srv|none\n"
        + "west|http://www.shop.example.com/|app|none\n"
        + "west|http://www.shop.example.com/|srv|network\n").getBytes());
    startCollector();
  }

  static void startCollector() throws Exception {
    // Runs the stub file with the JDK's own java launcher in source-file mode and sends its output
    // to target/test-collector.log.
    collector = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/KFCcollector.java", "" + KFCtestServer.collectorPort, "target/test-status.txt")
        .redirectErrorStream(true).redirectOutput(new File("target/test-collector.log")).start();
    // Waits up to 150 tries of 100 ms for the port to accept; the probe closes without sending a
    // line, which the stub skips, and after the last try it returns without error.
    for (int i = 0; i < 150; i++) {
      try (Socket s = new Socket("127.0.0.1", KFCtestServer.collectorPort)) {
        return;
      } catch (Exception e) {
        Thread.sleep(100);
      }
    }
  }

  @AfterClass
  public static void stopCollector() throws Exception {
    collector.destroy();
    // Waiting for the exit frees the port before startCollector binds it again.
    collector.waitFor();
  }

  @Before
  public void newSession() {
    KFCtestServer.newSession();
  }

  @Test
  public void xmlHasThePercentagesOfTheSelection() throws Exception {
    String all = KFCtestServer.get(PAGE);
    assertEquals("default", DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(all))).getElementsByTagName("org").item(0).getTextContent());
    // One of three appears as 33.0, a whole percent.
    assertTrue(all, all.contains("<AppPercent>33.0</AppPercent>\n<ServerPercent>33.0</ServerPercent>\n"
        + "<NetworkPercent>33.0</NetworkPercent>"));
    String east = KFCtestServer.get(PAGE + "?LOCATION=east");
    assertTrue(east.contains("<AppPercent>50.0</AppPercent>\n<ServerPercent>50.0</ServerPercent>\n"
        + "<NetworkPercent>0.0</NetworkPercent>"));
    // The session still holds LOCATION=east from the request before, so only the east shop lines
    // count: app 0 of 1 and server 1 of 1, hence 100.0.
    String shop = KFCtestServer.get(PAGE + "?URL=http%3A%2F%2Fwww.shop.example.com%2F");
    assertTrue(shop.contains("<AppPercent>0.0</AppPercent>\n<ServerPercent>100.0</ServerPercent>"));
    // For an unknown location the collector answers code 4, and the page shows a message instead
    // of the data block; the empty URL parameter clears the remembered URL.
    String unknown = KFCtestServer.get(PAGE + "?LOCATION=north&URL=");
    assertTrue(unknown.contains("Location north is no longer valid.") && !unknown.contains("<DATA>"));
  }

  @Test
  public void overviewPageHasTheFiguresAndCounts() throws Exception {
    String page = KFCtestServer.get(PAGE + "?LOCATION=west&GOTOPAGE=OVERVIEW");
    // West has one app line without a problem and one srv line with a network problem, hence 0.0%
    // and 100.0% with 1 of 1.
    assertTrue(page.contains("Application server problems</font></td><td align=\"right\"><font face=\"arial\" size=\"2\">0.0%"));
    assertTrue(page.contains("100.0%</font></td><td align=\"right\"><font face=\"arial\" size=\"2\">1 of 1</font>"));
  }

  @Test
  public void alertsRedirectToTheAlertsPage() throws Exception {
    HttpURLConnection c = KFCtestServer.open(PAGE + "?GOTOPAGE=ALERTS");
    c.setInstanceFollowRedirects(false);
    assertEquals(302, c.getResponseCode());
    // The redirect may carry a jsessionid, as URL encoding can add one to the location.
    assertTrue(c.getHeaderField("Location").matches("http://127.0.0.1:\\d+/kfcavaalert.html(;jsessionid=.*)?"));
  }

  @Test
  public void urlDisplayIsShort() throws Exception {
    KFCxmlCurrentStatus report = new KFCxmlCurrentStatus(KFCtestServer.servlet(),
        new PrintWriter(new StringWriter()), KFCtestServer.profile());
    assertEquals("shop.example.com/", report.formatURLDisplay("http://www.shop.example.com/"));
    assertEquals("news.example.com/", report.formatURLDisplay("HTTP://news.example.com/"));
    assertEquals("login", report.formatURLDisplay("kfcscript:acme/login"));
    // A long remainder keeps its first nine and last nine characters around three dots:
    // news.example.com/sports/today/ gives news.exam...ts/today/.
    assertEquals("news.exam...ts/today/", report.formatURLDisplay("http://news.example.com/sports/today/"));
  }

  @Test
  public void withoutTheCollectorThePageReportsTheFailure() throws Exception {
    stopCollector();
    // The finally block restarts the process so that tests run later in the class still find a
    // collector.
    try {
      assertTrue(KFCtestServer.get(PAGE).contains("could not be produced"));
    } finally {
      startCollector();
    }
  }
}
