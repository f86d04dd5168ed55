package lordaria;

/** Every few seconds, stores what the receiver objects kept in their reserve files. */
public class KFC_JdbcRecoverThread extends Thread {

  public static final long RECOVER_INTERVAL = 3000;

  protected KFC_Database parent;

  public KFC_JdbcRecoverThread(KFC_Database parent) {
    super("KFC_JdbcRecoverThread");
    this.parent = parent;
    setDaemon(true);
  }

  public void run() {
    while (true) {
      try {
        sleep(RECOVER_INTERVAL);
      } catch (InterruptedException e) {
        return;
      }
      for (int i = 0; i < parent.jdbcObj.length; i++) {
        parent.jdbcObj[i].recover();
      }
    }
  }

} //end-class-KFC_JdbcRecoverThread
