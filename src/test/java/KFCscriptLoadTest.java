import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** Script upload. */
public class KFCscriptLoadTest {

  static final String PAGE = "/KFCservlet/kfcscriptload.html";

  @BeforeClass
  public static void start() throws Exception {
    KFCtestServer.start();
  }

  static String upload(String query, String fileName, byte[] script) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"script\"; filename=\"" + fileName + "\"\r\n"
        + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
    body.write(script);
    body.write("\r\n--XyZ--\r\n".getBytes());
    return KFCtestServer.post(PAGE + query, "multipart/form-data; boundary=XyZ", body.toByteArray());
  }

  @Test
  public void uploadedScriptsStandInTheOrganizationsFolder() throws Exception {
    KFCtestServer.newSession();
    byte[] login = "GET http://www.example.com/login\r\nPOST http://www.example.com/login\n\u0001".getBytes();
    byte[] search = "GET http://www.example.com/search?q=a\n".getBytes();
    assertTrue(upload("?ORG=acme", "login.scr", login).contains("Script file login.scr was uploaded."));
    assertTrue(upload("", "C:\\scripts\\search.scr", search).contains("Script file search.scr was uploaded."));
    Path dir = KFCtestServer.WEBAPP.resolve("script/acme");
    assertArrayEquals(login, Files.readAllBytes(dir.resolve("login.scr")));
    assertArrayEquals(search, Files.readAllBytes(dir.resolve("search.scr")));
    Files.createDirectories(dir.resolve("busy.scr"));
    assertTrue(upload("", "busy.scr", search).contains("Script file busy.scr could not be saved."));
  }

  @Test
  public void aPlainFormPostIsRefusedAndWritesNothing() throws Exception {
    String page = KFCtestServer.post(PAGE + "?ORG=plain", "application/x-www-form-urlencoded", "script=x".getBytes());
    assertTrue(page.contains("Wrong content type application/x-www-form-urlencoded"));
    assertFalse(Files.exists(KFCtestServer.WEBAPP.resolve("script/plain")));
  }
}
