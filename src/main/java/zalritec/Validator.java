/*
 * Base class that holds the URL templates subclasses fill in and the loop that checks a list of
 * documents. check sends each entry to checkByUri or checkByFile, prints its name, and stops at
 * the first reply that is empty or contains "error", returning 1, else 0. checkByUri is shared: it
 * GETs the templated address and returns the body.
 */
package zalritec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator implements XValidator {
	/**
	 * Only subclass constructors set these; validatorPathFile takes the base URL, validatorPathUri
	 * the base URL then the encoded URI, and only W3CValidator sets validatorBodyFormat.
	 */
	protected String validatorUrl;
	protected String validatorCharset;
	protected String validatorPathFile;
	protected String validatorPathUri;
	protected String validatorBodyFormat;

	@Override
	public int check(ArrayList documents) {
		int exitCode = 0;
		int n = documents.size();
		for(int i=0;i<n;i++) {
			String doc = documents.get(i).toString();
			
			String results;
			if (Pattern.matches("https?://.*", doc)) {
				results = this.checkByUri(doc);
			} else {
				results = this.checkByFile(doc);
			}
			
			System.out.println(doc + ":");
			// regular expression works for w3c and nu.. 
			Pattern p = Pattern.compile("error");
           	Matcher m = p.matcher(results);
           	// Any occurrence of "error", including inside "errors", marks failure, and an empty
           	// reply means the request threw. Only the failing reply is printed, later documents
           	// are skipped, and an empty list returns 0.
           	if (results.isEmpty() || m.find()) {
           		exitCode = 1;
           		System.out.println(results);
           		break;
           	}
		}
		
		return exitCode;
	}

	@Override
	public String checkByUri(String uri) {
		HttpURLConnection connection = null;
		String results = "";
		URL url;
		try {
			StringBuilder sb = new StringBuilder();
			String safeUri, completeUri, line;
			
			// The whole URI becomes one query value, so "a b/c?" turns into "a+b%2Fc%3F" before it
			// fills the second %s.
			safeUri = URLEncoder.encode(uri, validatorCharset);
			completeUri = String.format(validatorPathUri, validatorUrl, safeUri);
        	url = new URL(completeUri);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(15000);
			connection.connect();
			
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(connection.getInputStream())
			);
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();
			results = sb.toString();			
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
		// "" on failure counts as a failed document in check.
		return results;	
	}

	@Override
	public String checkByFile(String filepath) {
		// dependendiendo del validador se envía form data o @form data

		throw new UnsupportedOperationException("Not supported yet.");
	}	

}
