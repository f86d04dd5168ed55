package kfcutil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class KFC_Debug {

  private PrintWriter out = null;
  private int debugLevel = 1;

  /** Open (append to) the debug file. */
  public KFC_Debug(String fileName) {
    try {
      out = new PrintWriter(new FileWriter(fileName, true), true);
    } catch (IOException e) {
      out = null;
    }
  }

  public boolean isValid() {
    return out != null;
  }

  public void setDebugLevel(int level) {
    debugLevel = level;
  }

  /** Write one line when level is not above the debug level. */
  public synchronized void log(int level, String sName, String msg) {
    if (out != null && level <= debugLevel) {
      out.println(new Date() + " [" + level + "] " + sName + " " + msg);
    }
  }

} // end-class-KFC_Debug
