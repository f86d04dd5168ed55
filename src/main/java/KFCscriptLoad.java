/*
 * Reads a multipart/form-data upload from the request stream and saves the uploaded file under the
 * context path's script directory, in a subdirectory named by the profile's organization.
 * processScript reads the first line as the part boundary, takes the file name from the
 * Content-Disposition header, and when a Content-Type header follows, hands the stream to
 * getScriptFileDataAndSave. That method first calls getScriptPath to create the directories and
 * open the output file, then copies body lines up to the boundary. getFileName strips quotes and
 * directory parts from the header value. The returned text is the localized message chosen along
 * the way, or null when no branch set one.
 */
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * This class receives a script file uploaded as a multipart request and saves it
 * in the script directory of the user's organization.
 */
public class KFCscriptLoad {
    /**
     * Buffer size for the boundary and header lines; readLine stops at the buffer length, so a
     * longer header line is split across reads.
     */
    private static final int BYTE_SIZE = 1000;
    private int recordLength;
    private String sessionId;
    private String message;
    private String contentType;
    private String language;
    /**
     * Boundary line as read, line end included; it is set before getScriptFileDataAndSave runs
     * because that method compares each body line against its trimmed form.
     */
    private String fileKey ;

    private byte [] recordArea;
    private Vector dataEntry;
    private PrintWriter writer;

    private KFCservlet servletMain;     // MAIN servlet to access configuration variables
    private KFCprofile profile;

    /**
     * Class initialization.
     */
    public KFCscriptLoad(String cType, KFCservlet servlet, PrintWriter writer, KFCprofile profile)
    {
        String MY_NAME ="[KFCscriptLoad:KFCscriptLoad] ";

        this.servletMain = servlet;
        this.profile = profile;
        this.writer = writer;
        this.contentType = cType;

        servletMain.debugLog(this.profile.getSessionId(), 2, MY_NAME, "Entry:");
        this.sessionId = this.profile.getSessionId();

        // Get selected language
        this.language = this.profile.getLanguage();
        // Stays null until processScript sets it, and that method returns it.
        this.message = null;
    }

    /**
     * Process an uploaded script file.
     */
  public String processScript(HttpServletRequest req)
  {
	  // Set to 1 only once a file name has been parsed; a Content-Type header seen while it is
	  // still 0 ends parsing with KFCSCL005.
	  int noKey = 0;

      String MY_NAME = "[KFCscriptLoad:processScript}]";
      String fName = null;
      ServletInputStream sInputStream;

      servletMain.debugLog(sessionId, 2, MY_NAME, null);
      int conLen = req.getContentLength();
      servletMain.debugLog(sessionId, 2, MY_NAME,"Content Length--> " + conLen);

        // The content type comes from the constructor argument, not from req; any other type
        // yields KFCSRV002.
        if (contentType.startsWith("multipart/form-data")) {
            try {
                sInputStream = req.getInputStream();
                byte [] result = new byte [BYTE_SIZE];
                // The first line holds the multipart boundary
                int cNo = sInputStream.readLine(result, 0, result.length);
                // If the stream is empty, readLine returns -1 and this String constructor throws,
                // which the generic catch turns into KFCSCL001.
                fileKey =  new String(result,0,cNo);
                servletMain.debugLog(sessionId, 2, MY_NAME,"File Key: " + fileKey);
                cNo = sInputStream.readLine(result, 0, result.length);
                // The count of bytes left is reduced by each header line after the boundary and
                // then used as the body buffer size, so one body line may span the rest of the
                // request; an unknown length of -1 makes it negative and the save fails with
                // KFCSCL002.
                int totalBytes = conLen - cNo;
                String temp;
                while(cNo != -1){
                    temp = new String(result,0,cNo);
                    if(temp.startsWith("Content-Disposition")) {
                        int iname = temp.indexOf("filename");
                        if (iname != -1) {
                            // Keeps the header from "filename" onward, for example
                            // filename="C:\tmp\run.scr", which getFileName reduces to run.scr.
                            fName = (temp.substring(iname)).trim();
                        if(!fName.equals("")) {
                            fName = getFileName(fName);
                            noKey = 1;
                        }
                        // This message is kept as the result unless saving fails and replaces it.
                        message = servletMain.getText(language,"KFCSCL004", fName);
                        }
                    }
                    else if(temp.startsWith("Content-Type")) {
                        if(noKey == 0){
                         message = servletMain.getText(language,"KFCSCL005", fName);
                         servletMain.debugLog(sessionId, 2, MY_NAME,"Possible invalid file, Check the file");
                         break;
                        }
                        // Headers before the body are not skipped here; getScriptFileDataAndSave
                        // consumes the blank line that ends them.
                        if (!getScriptFileDataAndSave(totalBytes, fName, sInputStream)) {
                            message = servletMain.getText(language,"KFCSCL002", fName);
                        }
                        break;
                    }
                    cNo = sInputStream.readLine(result, 0, result.length);
                    totalBytes -= cNo;
                }
            }
            catch (EOFException endInput) {
                // we reached the end of the input, everything should have worked
            }
            catch (Exception e) {
                servletMain.debugLog(sessionId, 2, MY_NAME,"Read Error: <"+e.getMessage()+">");
                message = servletMain.getText(language,"KFCSCL001", e.getMessage());
            }
        }
        else {
            servletMain.debugLog(sessionId, 1, MY_NAME,"Error: Wrong Content Type "+contentType);
            message = servletMain.getText(language,"KFCSRV002", contentType);
        }
        return message;
    }

  private String getFileName(String temp)
  {
  	String MY_NAME = "[KFCscriptLoad:getFileName]";
  	servletMain.debugLog(sessionId, 2, MY_NAME,"Entry: <"+temp);
    // Splitting on double quotes makes the first token filename= and the second the quoted value.
    // With filename="" there is no second token, so nextToken throws and processScript reports
    // KFCSCL001.
    StringTokenizer tokens = new StringTokenizer(temp, "\"");
    String fileName;

    tokens.nextToken();
    fileName = tokens.nextToken();
    // The last token after splitting on both slash kinds and the platform separator is the bare
    // name, so a client path such as a/b\c.scr gives c.scr.
    StringTokenizer tokens2 = new StringTokenizer(fileName.trim(), "/\\" + System.getProperty("file.separator"));
    while (tokens2.hasMoreElements()) {
        fileName = tokens2.nextToken();
     }
    servletMain.debugLog(sessionId, 2, MY_NAME,"Script File name: <"+fileName+">");
  	return fileName.trim();
  }

  /**
   * Get the file containing the data from the multipart file
   */
  private boolean getScriptFileDataAndSave(int length, String fileName, ServletInputStream sInputStream)
  {
	  int cnt;
	  boolean rSuccess = true;
	  boolean fileOpened=false;
	  boolean crlf=false;
	  String MY_NAME = "[KFCscriptLoad:getScriptFileDataAndSave]";
	  DataOutputStream dataOutputStream = null;

	  servletMain.debugLog(sessionId, 2, MY_NAME,"Entry: " +length+" "+fileName);
      try {
    	    byte [] result = new byte [length];
            // Consumes the blank line between the part headers and the body.
            cnt = sInputStream.readLine(result, 0, result.length);

            dataOutputStream = getScriptPath(fileName);

            if(dataOutputStream != null)
            {
                fileOpened = true;
                cnt = sInputStream.readLine(result, 0, result.length);
                // Copy lines until the closing boundary is reached; the line end before it belongs to the boundary
                while(cnt != -1 && !(new String(result,0,cnt).trim().startsWith(fileKey.trim()))){
                    if (crlf) dataOutputStream.writeBytes("\r\n");
                    // A stripped CRLF is written only before the next copied line. For a body of a
                    // CRLF b CRLF followed by the boundary, the file holds a CRLF b.
                    crlf = cnt >= 2 && result[cnt-2] == '\r' && result[cnt-1] == '\n';
                    dataOutputStream.write(result, 0 , crlf ? cnt-2 : cnt);
                    cnt = sInputStream.readLine(result, 0, result.length);
                    servletMain.debugLog(sessionId, 2, MY_NAME,"Record Length: "+ cnt);
                  }
                 }
        }
        catch(EOFException endInput) {
           // we reached the end of the input
           rSuccess = false;
        }
      catch (Exception e) {
           servletMain.debugLog(sessionId, 2, MY_NAME,"Error: "+ e.getMessage());
           rSuccess = false;
        }
      // Closing the DataOutputStream also closes the underlying file stream, so the copied bytes
      // reach the file.
      if(fileOpened) {
    	  try {
    	      dataOutputStream.close();
    	  }
          catch(Exception fe) {
              servletMain.debugLog(sessionId, 2, MY_NAME,"Error closing script "+ fileName + " - "+ fe.getMessage ());
              }
    	  }
      // A stream that ends without a closing boundary still counts as success if the file opened
      // and nothing threw.
      return rSuccess && fileOpened;
  }

  /**
   * Create a script directory if not already exists and create script file to hold the data
   */
  private DataOutputStream getScriptPath(String scriptName)
  {
	  boolean fileOpened=false;
	  String MY_NAME = "[KFCscriptLoad:getScriptPath]";
	  FileOutputStream fileOutputStream = null;
	  DataOutputStream dataOutputStream = null;
	  servletMain.debugLog(sessionId, 2, MY_NAME,null);

	  try {
          // The context path is joined to "script" with no separator, so it must already end with
          // one.
          String dirName = servletMain.getContextPath(sessionId)+"script";
          servletMain.debugLog(sessionId, 2, MY_NAME,"Script Directory Name: "+dirName);

          File f = new File(dirName);

          // mkdir creates one level and its result is not checked; a failure surfaces when the
          // file stream cannot be opened.
          if(!f.exists()) {
              f.mkdir();
          }
          dirName =  servletMain.getContextPath(sessionId)+ "script"+System.getProperty("file.separator")+profile.getOrganization();
          servletMain.debugLog(sessionId, 2, MY_NAME,"Org Directory Name: " + dirName);

          f = new File(dirName);

          if(!f.exists()) {
              f.mkdir();
          }
          File scriptFile = new File(dirName+System.getProperty("file.separator")+scriptName);
          // A name such as ".." still passes getFileName but resolves to the script directory,
          // whose canonical form differs from the organization directory, so it is rejected. That
          // yields null here and KFCSCL002 in processScript.
          File scriptParent = scriptFile.getCanonicalFile().getParentFile();
          if (scriptParent == null || !scriptParent.equals(f.getCanonicalFile())) {
              throw new IOException("Invalid script file name: " + scriptName);
          }
          scriptName = dirName+System.getProperty("file.separator")+scriptName;
          fileOutputStream = new FileOutputStream(scriptName);
          fileOpened=true;
          dataOutputStream = new DataOutputStream(fileOutputStream);
          servletMain.debugLog(sessionId, 2, MY_NAME,"Script File "+scriptName);

        }
        catch(Exception e){
            e.printStackTrace();
            try {
            if(fileOpened) {
                fileOutputStream.close();
            }
            }
            catch(Exception fe) {
                servletMain.debugLog(sessionId, 2, MY_NAME,"Script file close error: "+fe.getMessage());
                }
            }
      // Null whenever any step above threw, which getScriptFileDataAndSave treats as failure.
      return dataOutputStream;
    }
}
