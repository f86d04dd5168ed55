/*
 * Opens a TCP socket to the Collector when constructed, writes one request to it with sendRequest,
 * then reads the whole answer in getResponse until the Collector closes the stream. A failed
 * connect or write is logged at level 1 and sets the errors flag. getResponse checks that flag
 * first, and it closes the socket when it finishes, so one object serves one request and one
 * answer.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * A connection to the Collector.
 */
public class KFCconnect
{
	private KFCservlet	servletMain;
	private Socket		socket		= null;
	/**
	 * Once true, getResponse returns null without reading.
	 */
	private boolean		errors		= false;

	public KFCconnect( KFCservlet servletMain, String host, int port )
	{
		final String logID = "[KFCconnect:KFCconnect] ";
		this.servletMain = servletMain;
		try {
			this.socket = new Socket( host, port );
		}
		catch( IOException e ) {
			servletMain.debugLog( null, 1, logID, "Error: " + host + ":" + port + " " + e );
			this.errors = true;
		}
	}

	public boolean getErrors()
	{
		return this.errors;
	}

	public void sendRequest( byte[] request )
	{
		final String logID = "[KFCconnect:sendRequest] ";
		try {
			this.socket.getOutputStream().write( request );
			this.socket.getOutputStream().flush();
		}
		catch( IOException e ) {
			servletMain.debugLog( null, 1, logID, "Error: " + e );
			this.errors = true;
		}
	}

	// All bytes until the Collector closes; null on an error.
	public byte[] getResponse()
	{
		final String logID = "[KFCconnect:getResponse] ";
		if( this.errors ) {
			return null;
		}
		// The try-with-resources closes the socket after the read, whether or not it fails.
		try( Socket s = this.socket ) {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// read returns -1 only when the Collector closes its side; the 1024-byte buffer limits
			// each chunk, not the length of the answer.
			while( (n = in.read(buf)) != -1 ) {
				out.write( buf, 0, n );
			}
			return out.toByteArray();
		}
		catch( IOException e ) {
			servletMain.debugLog( null, 1, logID, "Error: " + e );
			return null;
		}
	}
}
