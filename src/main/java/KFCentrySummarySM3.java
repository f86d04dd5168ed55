/**
 * One URL of the response-time distribution: the counts in the four time bands.
 */
public class KFCentrySummarySM3
{
	private KFCprofile	profile;
	public String	url;
	public int		bucket1;	// 0 - 1000 ms
	public int		bucket2;	// 1001 - 5000 ms
	public int		bucket3;	// 5001 - 15000 ms
	public int		bucket4;	// over 15000 ms

	public KFCentrySummarySM3( KFCprofile profile, String url, int bucket1, int bucket2, int bucket3, int bucket4 )
	{
		this.profile = profile;
		this.url = url;
		this.bucket1 = bucket1;
		this.bucket2 = bucket2;
		this.bucket3 = bucket3;
		this.bucket4 = bucket4;
	}

	public void printSelf( KFCservlet servletMain, int index )
	{
		servletMain.debugLog( profile.getSessionId(), 2, "[KFCentrySummarySM3:printSelf] ", index + ": url<" + url +
			"> bucket1<" + bucket1 + "> bucket2<" + bucket2 + "> bucket3<" + bucket3 + "> bucket4<" + bucket4 + ">" );
	}
}
