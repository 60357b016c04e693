/*
 * Validator variant whose file check POSTs the file's text as a URL-encoded form field named
 * fragment and asks for JSON output. Its URI check runs through the inherited checkByUri with a
 * "check?uri=...;output=json" address. The constructor sets every template Validator reads,
 * including validatorBodyFormat, which only this class fills. Validator.check decides for each
 * document which of the two methods runs and scans the returned body for "error".
 */
package zalritec;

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

public class W3CValidator extends Validator implements XValidator {
	public W3CValidator(String url) {
		validatorUrl = url;
		validatorCharset = "UTF-8";
		validatorPathFile = "%s/check";
		validatorPathUri = "%s/check?uri=%s;output=json";
		validatorBodyFormat = "fragment=%s;output=json";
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

			// The method and doOutput must be set before getOutputStream opens the connection.
			connection.setRequestMethod("POST");
	        	connection.setReadTimeout(15000);
	        	connection.setDoOutput(true);

	        	File file = new File(filepath);
	        	FileInputStream fis = new FileInputStream(file);
			DataInputStream dis = new DataInputStream(fis);
			// Decodes the file as validatorCharset (UTF-8) and rejoins lines with "\n", so CRLF
			// endings reach the server as LF.
			BufferedReader br = new BufferedReader(
				new InputStreamReader(dis, validatorCharset)
			);

			while ((line = br.readLine()) != null) {
				sbFile.append(line).append("\n");
			}
			fis.close();
			dis.close();
			br.close();

	        	// Example: the text "<p>a b</p>\n" encodes to "%3Cp%3Ea+b%3C%2Fp%3E%0A", giving
	        	// the body "fragment=%3Cp%3Ea+b%3C%2Fp%3E%0A;output=json". URL encoding leaves
	        	// only ASCII characters, so writeBytes sends them unchanged.
	        	String body = String.format(validatorBodyFormat, URLEncoder.encode(sbFile.toString(), validatorCharset));
	        	DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(body);
			wr.flush();

			BufferedReader reader = new BufferedReader(
				new InputStreamReader(connection.getInputStream())
			);

			// Each wait for reply data is limited to 15000 ms; a timeout is an IOException and
			// leaves the result "".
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
		// "" on failure counts as a failed document in check.
		return results;
	}
}
