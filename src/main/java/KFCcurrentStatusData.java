/**
 * The current status counts the Collector returned.
 */
public class KFCcurrentStatusData
{
	protected KFCreport	parentReport;
	public boolean	dataSet			= false;
	public int		appSrvCt		= 0;	// application server checks
	public int		appSrvProbCt	= 0;	// ... with a problem
	public int		srvCt			= 0;	// server checks
	public int		srvProbCt		= 0;	// ... with a server problem
	public int		netProbCt		= 0;	// ... with a network problem

	public KFCcurrentStatusData( KFCreport report )
	{
		this.parentReport = report;
	}
}
