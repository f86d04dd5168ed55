/**
 * One URL of the header request report.
 */
public class KFCentrySM3
{
	public String	url;
	public int		respTime;			// average response time, ms
	public int		headerResolve;		// average header resolve time, ms
	public int		headerCount;		// requests answered from the browser's cache (304)
	public int		urlCount;			// all requests
	public int		serverRequests;		// requests served by the server

	public KFCentrySM3( String url, int respTime, int headerResolve, int headerCount, int urlCount )
	{
		this.url = url;
		this.respTime = respTime;
		this.headerResolve = headerResolve;
		this.headerCount = headerCount;
		this.urlCount = urlCount;
		this.serverRequests = urlCount - headerCount;
	}
}
