import java.io.PrintWriter;

/**
 * Placeholder: the alert processing of the current status reports is not part of this program.
 */
public class KFCprocessAlerts
{
	public KFCprocessAlerts( KFCservlet servletMain, PrintWriter writer, KFCprofile profile )
	{
	}
}
