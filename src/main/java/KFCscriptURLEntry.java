/**
 * One URL of a script: its sample values.
 */
public class KFCscriptURLEntry
{
	/**
	 * Used only for the session id in the log line.
	 */
	private KFCprofile	profile;
	public String	url;
	public int		sequence;
	public int		status;
	public int		respTime;
	public int		documents;
	public int		pageSize;
	public int		objectCount;
	public int		objectSize;
	public String	location;

	public KFCscriptURLEntry( KFCprofile profile, String url, int sequence, int status, int respTime, int documents,
		int pageSize, int objectCount, int objectSize, String location )
	{
		// Each value is stored as given; nothing is checked or derived.
		this.profile = profile;
		this.url = url;
		this.sequence = sequence;
		this.status = status;
		this.respTime = respTime;
		this.documents = documents;
		this.pageSize = pageSize;
		this.objectCount = objectCount;
		this.objectSize = objectSize;
		this.location = location;
	}

	public void printSelf( KFCservlet servletMain, int index )
	{
		// Logged at level 2, so the line is written only when the debug level is 2 or more.
		servletMain.debugLog( profile.getSessionId(), 2, "[KFCscriptURLEntry:printSelf] ", index + ": url=" + url +
			" sequence=" + sequence + " status=" + status + " respTime=" + respTime + " documents=" + documents +
			" pageSize=" + pageSize + " objectCount=" + objectCount + " objectSize=" + objectSize + " location=" + location );
	}
}
