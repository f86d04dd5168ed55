import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the report browser keeps for one session, with the request being served.
 */
public class KFCprofile
{
	private String	sessionId;
	private String	organization;
	private String	language;
	private HttpServletRequest	request;
	private HttpServletResponse	response;

	public KFCdata	servData			= null;		// data kept for the next request (BIDX)
	public String	findStr				= null;
	public boolean	trimURLDisplay		= false;
	public int		lastReportRequest	= 0;
	public int		lastReportView		= 0;
	public String	selectedLocation	= null;
	public String	selectedURL			= null;
	public String	selectedURLDisplay	= null;
	public int		scrollContinueIdx	= 0;

	public KFCprofile( String sessionId, String organization )
	{
		this.sessionId = sessionId;
		this.organization = organization;
	}

	// Store the request being served; ORG and TRIMURL, when given, are kept for the session.
	public void setRequest( HttpServletRequest request, HttpServletResponse response )
	{
		this.request = request;
		this.response = response;
		this.language = request.getLocale().getLanguage();
		if( request.getParameter("ORG") != null ) {
			this.organization = request.getParameter("ORG");
		}
		if( request.getParameter("TRIMURL") != null ) {
			this.trimURLDisplay = Boolean.valueOf( request.getParameter("TRIMURL") ).booleanValue();
		}
	}

	public String getSessionId()				{ return sessionId; }
	public String getOrganization()				{ return organization; }
	public String getLanguage()					{ return language; }
	public HttpServletRequest getRequest()		{ return request; }
	public HttpServletResponse getResponse()	{ return response; }
}
