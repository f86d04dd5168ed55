import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

import lordaria.KFC_Database;

/** Test helper: the real web.xml in embedded Jetty on a copy of the webapp, with an empty database. */
public class KFCtestServer {
  public static final Path WEBAPP = Paths.get("target", "test-webapp");
  static WebAppContext context;
  static int port;
  static int collectorPort;

  public static synchronized void start() throws Exception {
    // Synchronized, so concurrent callers see one start; every later call returns at once, and all
    // test classes share the server, the webapp copy and the database.
    if (context != null) return;
    deleteTree(Paths.get("target", "db"));
    deleteTree(WEBAPP);
    // Files.walk yields the root first and each directory before its contents, so copying a
    // directory creates it empty before its files arrive; the root relativizes to an empty path
    // and creates WEBAPP itself.
    try (Stream<Path> files = Files.walk(Paths.get("src", "main", "webapp"))) {
      for (Path p : (Iterable<Path>) files::iterator) {
        Files.copy(p, WEBAPP.resolve(Paths.get("src", "main", "webapp").relativize(p).toString()));
      }
    }
    // Binding port 0 and closing the socket yields a free port that nothing listens on until the
    // status test starts its collector there.
    try (ServerSocket s = new ServerSocket(0)) {
      collectorPort = s.getLocalPort();
    }
    Path override = Paths.get("target", "test-override.xml");
    // The override descriptor sets KFC_Collector_Port on the servlet named KFCservlet, in place of
    // the value in web.xml.
    Files.write(override, ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><servlet>"
        + "<servlet-name>KFCservlet</servlet-name><init-param><param-name>KFC_Collector_Port</param-name>"
        + "<param-value>" + collectorPort + "</param-value></init-param></servlet></web-app>").getBytes());
    Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
    context = new WebAppContext(WEBAPP.toString(), "/");
    // Parent-first loading makes the webapp use the classes of the test class path, so the casts
    // in db() and servlet() see the same classes.
    context.setParentLoaderPriority(true);
    context.addOverrideDescriptor(override.toString());
    server.setHandler(context);
    server.start();
    // The server was bound to port 0, so the actual port is read from the connector after start.
    port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    // HttpURLConnection stores and sends cookies only when a default CookieHandler is set; this
    // keeps the session across requests until newSession clears it.
    CookieHandler.setDefault(new CookieManager());
  }

  static void deleteTree(Path dir) throws Exception {
    if (!Files.exists(dir)) return;
    try (Stream<Path> files = Files.walk(dir)) {
      // Reverse path order deletes files before their directories; File.delete returns false
      // rather than throwing when a deletion fails.
      files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }

  /** Forget the session, so the next request starts a new profile. */
  public static void newSession() {
    ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
  }

  public static HttpURLConnection open(String path) throws Exception {
    return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
  }

  public static String get(String path) throws Exception {
    return read(open(path));
  }

  public static String post(String path, String contentType, byte[] body) throws Exception {
    HttpURLConnection c = open(path);
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", contentType);
    try (OutputStream out = c.getOutputStream()) {
      out.write(body);
    }
    return read(c);
  }

  /**
   * getInputStream throws an IOException for an error status, so a page that answers with one
   * fails the calling test.
   */
  static String read(HttpURLConnection c) throws Exception {
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toString("UTF-8");
    }
  }

  public static KFC_Database db() {
    return (KFC_Database) context.getServletContext().getAttribute("KFC_DB");
  }

  public static KFCservlet servlet() throws Exception {
    // Jetty keeps the servlet inside a ServletHolder.Wrapper, and getWrapped returns the instance
    // that serves the requests.
    return (KFCservlet) ((ServletHolder.Wrapper) context.getServletHandler().getServlet("KFCservlet").getServlet()).getWrapped();
  }

  /** A connection of the test's own to the application's database. */
  public static Connection connect() throws Exception {
    return DriverManager.getConnection(db().getDBConnect(), db().getDBUser(), db().getDBPassword());
  }

  /** Insert one row of all the table's columns. */
  public static void insert(String table, Object... values) throws Exception {
    try (Connection c = connect()) {
      // One placeholder per value, so eight values give "?" followed by seven ",?", and the values
      // must fill every column in table order.
      PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?"
          + ",?".repeat(values.length - 1) + ")");
      for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
      ps.execute();
    }
  }

  /** CandleTime of the given seconds before now. */
  public static String ago(int seconds) {
    // Current epoch seconds minus the offset, formatted by the application's CandleTime.
    return db().CandleTime((int) (System.currentTimeMillis() / 1000) - seconds);
  }

  /** A session profile whose request carries no parameters, as the report classes take it. */
  public static KFCprofile profile() {
    KFCprofile profile = new KFCprofile("test", "default");
    ClassLoader loader = KFCtestServer.class.getClassLoader();
    // The request proxy answers getLocale with English and every other method with null; the
    // response proxy returns encodeURL's argument unchanged.
    profile.setRequest(
        (HttpServletRequest) Proxy.newProxyInstance(loader, new Class<?>[] {HttpServletRequest.class},
            (p, m, a) -> m.getName().equals("getLocale") ? Locale.ENGLISH : null),
        (HttpServletResponse) Proxy.newProxyInstance(loader, new Class<?>[] {HttpServletResponse.class},
            (p, m, a) -> m.getName().equals("encodeURL") ? a[0] : null));
    return profile;
  }
}
