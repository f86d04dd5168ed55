/*
 * Stand-in for the Collector: NOT the real Collector, a small server that lets the report browser's
 * current status pages run. It answers the current status request (payload 13) from a status file
 * read at each request, with lines location|url|tier|problem (tier app or srv, problem none, server
 * or network).
 *
 * Start: java stubs/KFCcollector.java PORT STATUSFILE
 *
 * Request: one line payload|location|url|filter|scrollIdx|scrollContinueIdx|debug.
 * Answer:  one line rc|appSrvCt|appSrvProbCt|srvCt|srvProbCt|netProbCt, then the connection closes.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class KFCcollector {

  public static void main(String[] args) throws IOException {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.out.println("Collector stand-in on port " + args[0] + ", status file " + args[1]);
    while (true) {
      try (Socket s = server.accept()) {
        String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        if (line == null) continue;
        String answer = answer(line.split("\\|", -1), Files.readAllLines(Paths.get(args[1])));
        System.out.println(line + " -> " + answer);
        s.getOutputStream().write((answer + "\n").getBytes());
      } catch (IOException e) {
        System.out.println("Error: " + e);
      }
    }
  }

  static String answer(String[] request, List<String> status) {
    if (!request[0].equals("13")) return "1|0|0|0|0|0";
    String location = request.length > 1 ? request[1] : "";
    String url = request.length > 2 ? request[2] : "";
    int appSrvCt = 0, appSrvProbCt = 0, srvCt = 0, srvProbCt = 0, netProbCt = 0;
    boolean locationFound = false, urlFound = false;
    for (String line : status) {
      String[] f = line.split("\\|");
      if (f.length < 4 || !(location.isEmpty() || f[0].equals(location))) continue;
      locationFound = true;
      if (!(url.isEmpty() || f[1].equals(url))) continue;
      urlFound = true;
      if (f[2].equals("app")) {
        appSrvCt++;
        if (!f[3].equals("none")) appSrvProbCt++;
      } else if (f[2].equals("srv")) {
        srvCt++;
        if (f[3].equals("server")) srvProbCt++;
        if (f[3].equals("network")) netProbCt++;
      }
    }
    int rc = 0;
    if (!location.isEmpty() && !locationFound) rc = 4;
    else if (!url.isEmpty() && !urlFound) rc = url.startsWith("kfcscript:") ? 5 : 2;
    return rc + "|" + appSrvCt + "|" + appSrvProbCt + "|" + srvCt + "|" + srvProbCt + "|" + netProbCt;
  }
}
