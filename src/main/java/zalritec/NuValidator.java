/*
 * Validates a local file by POSTing its text to a validator and returning the response body, while
 * checking an address is left to the inherited checkByUri. The constructor fills the templates
 * Validator reads: the base URL plus "/?out=text" for files, and the same plus "&doc=" and the
 * encoded address for URIs. Validator.check picks one of the two methods for each document and
 * scans what it returns.
 */
package zalritec;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NuValidator extends Validator implements XValidator {
	public NuValidator(String url) {
		validatorUrl = url;
		validatorCharset = "UTF-8";
		// Only one %s, the base URL: a base B gives "B/?out=text", and a base "B/" gives
		// "B//?out=text".
		validatorPathFile = "%s/?out=text";
		validatorPathUri = "%s/?out=text&doc=%s";
	}

	@Override
	public String checkByFile(String filepath) {
		HttpURLConnection connection = null;
		String results = "";
		URL url;
		try {
			String completeUri, line;
			
	        completeUri = String.format(validatorPathFile, validatorUrl);
	        url = new URL(completeUri);
	        connection = (HttpURLConnection) url.openConnection();
			StringBuilder sbResults = new StringBuilder();
			StringBuilder sbFile = new StringBuilder();
			
			connection.setRequestMethod("POST");
	        connection.setReadTimeout(15000);
	        connection.setDoOutput(true);
	        
	        FileInputStream fis = new FileInputStream(filepath);
	    	BufferedInputStream bis = new BufferedInputStream(fis);
			DataInputStream dis = new DataInputStream(bis);
			
			// Rejoins lines with "\n", so CRLF endings are sent as LF and a non-empty file's body
			// ends in a newline; an empty file posts an empty body.
			while (dis.available() != 0) {
				line = dis.readLine();
				sbFile.append(line).append("\n");
			}
			fis.close();
			bis.close();
			dis.close();
			
			// This must come before getOutputStream, which connects; setting a request property
			// after that throws IllegalStateException.
			connection.setRequestProperty("Content-Type", "text/html; charset=" + validatorCharset);
	        
	        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(sbFile.toString());
			wr.flush();
			
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(connection.getInputStream())
			);

			while ((line = reader.readLine()) != null) {
				sbResults.append(line).append("\n");
			}
			
			wr.close();
			reader.close();
			results = sbResults.toString();
        } catch (ProtocolException ex) {
            Logger.getLogger(NuValidator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(NuValidator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(NuValidator.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (connection != null) {
               connection.disconnect();
            }
        }
		// Returns "" on any failure, which check treats as a failed document.
		return results;
	}
}
