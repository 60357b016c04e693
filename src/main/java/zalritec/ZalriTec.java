package zalritec;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZalriTec {
	/**
	 * Set once in the constructor; validatorCharset is both the URI encoding and the charset
	 * declared on the POST.
	 */
	private String validatorUrl;
	private String validatorCharset;
	
	public ZalriTec(String url) {
		validatorUrl = url;
		validatorCharset = "UTF-8";
	}

	private String checkByFile(String filepath) {
		HttpURLConnection connection = null;
		String results = "";
		URL url;
		try {
			File file = new File(filepath);
			StringBuilder sbFile = new StringBuilder();
			StringBuilder sbResults = new StringBuilder();
			String completeUri, line;
			
			// Envía el archivo al validador
			completeUri = String.format("%s/?out=text", validatorUrl);
        	url = new URL(completeUri);
        	// The file is read and closed before the connection opens, so an unreadable file never
        	// creates a connection, and finally has nothing to disconnect.
        	FileInputStream fis = new FileInputStream(file);
        	BufferedInputStream bis = new BufferedInputStream(fis);
			DataInputStream dis = new DataInputStream(bis);
			
			// Lines are rejoined with "\n", so the file text "a\r\nb" is sent as "a\nb\n".
			while (dis.available() != 0) {
				line = dis.readLine();
				sbFile.append(line).append("\n");
			}
			fis.close();
			bis.close();
			dis.close();
			
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setReadTimeout(15000);
			// This must come before getOutputStream connects; setRequestProperty throws
			// IllegalStateException once the connection is open.
			connection.setRequestProperty("Content-Type", "text/html; charset=" + validatorCharset);
			connection.setDoOutput(true);
			
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(sbFile.toString());
			wr.flush();
			
            BufferedReader reader = new BufferedReader(
            	new InputStreamReader(connection.getInputStream())
            );
            // The name header is added only after getInputStream succeeds, so a successful call
            // never returns "" and an empty result always comes from an exception.
            sbResults.append(filepath).append(":\n\n");
			while ((line = reader.readLine()) != null) {
				sbResults.append(line).append("\n");
			}
			wr.close();
			reader.close();
			results = sbResults.toString();
        } catch (ProtocolException ex) {
            Logger.getLogger(ZalriTec.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(ZalriTec.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ZalriTec.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (connection != null) {
               connection.disconnect();
            }
        }
		// On any exception the result stays "", which check treats as a failed document.
		return results;
	}

	private String checkByUri(String uri) {
		HttpURLConnection connection = null;
		String results = "";
		URL url;
		try {
			StringBuilder sb = new StringBuilder();
			String safeUri, completeUri, line;
			
			// The URI becomes a single query value, so "x&y=1" turns into "x%26y%3D1" and cannot
			// add parameters of its own to the validator's query.
			safeUri = URLEncoder.encode(uri, validatorCharset);
			completeUri = String.format("%s/?out=text&doc=%s", validatorUrl, safeUri);
        	url = new URL(completeUri);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(15000);
			connection.connect();
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(connection.getInputStream())
			);
			// As in checkByFile, the header follows a successful getInputStream, so an HTTP error
			// status or a 15000 ms read timeout throws first and leaves "".
			sb.append(uri).append(":\n\n");
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();
			results = sb.toString();			
        } catch (ProtocolException ex) {
            Logger.getLogger(ZalriTec.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(ZalriTec.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ZalriTec.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (connection != null) {
               connection.disconnect();
            }
        }
		return results;
	}
	
	public int check(String []documents) {
		int exitCode = 0;
		int n = documents.length;
		
		// Index 0 holds the validator URL, so documents start at 1; if only the URL is given, the
		// loop is skipped and 0 is returned.
		for (int i=1; i<n; i++) {
			String results;
			if (Pattern.matches("https?://.*", documents[i])) {
				results = this.checkByUri(documents[i]);
			} else {
				results = this.checkByFile(documents[i]);
			}
			
			// Stops at the first document that could not be checked or whose text contains "There were
			// errors" or "non-document-error", and prints only that report; later documents are not
			// checked.
			Pattern p = Pattern.compile("There were errors|non-document-error");
           	Matcher m = p.matcher(results);
           	if (results.isEmpty() || m.find()) {
           		exitCode = 1;
           		System.out.println(results);
           		break;
           	}
		}
		return exitCode;
	}
	
	public static void main(String[] args) {		
	    // args[0] must be present; check reads the documents from the same array.
	    ZalriTec validator = new ZalriTec(args[0]);
	    int exitCode = validator.check(args);
	    /*
	       El proceso da como exit code 
	       0 para el caso de 0 errores de invalidez 
	       y 1 para el caso de al menos un error de invalidez.
	    */
	    System.exit(exitCode);
	}
}
