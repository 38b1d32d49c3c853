/*
 * Runs one HTTP GET off the UI thread and exposes the body through the public result field,
 * clearing running once a result is stored. doInBackground repairs the URL in params[0] until it
 * parses, then connects only when params[1] equals the connect tag; any other mode yields the
 * empty string. Callers poll running and then read result. onPostExecute also writes both fields
 * on the UI thread, so a null return from a failed connection ends up in result.
 */
package app.game;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

public class HttpFetchTask extends AsyncTask {
	public String result;
	public boolean running;

	public HttpFetchTask() {
		running = true;
	}

	@SuppressWarnings({"deprecation"})
	public Object doInBackground(Object[] params) {
		// params must really be a String[] with at least two entries, or this cast fails.
		String[] paramStrArr = (String[]) params;
		URI u = null;
		HttpURLConnection con = null;
		String res = "";

		// Each syntax error replaces the offending character with "_" and the parse is retried, up
		// to 256 times. An error without a position, or at the end, returns "".
		for (int i = 0; i < 256; i++) {
			try {
				u = new URI(paramStrArr[0]);
				break;
			} catch (URISyntaxException e) {
				int errIdx = e.getIndex();

                if (errIdx >= 0 && errIdx < paramStrArr[0].length())
                    paramStrArr[0] = paramStrArr[0].substring(0, errIdx) + "_" + paramStrArr[0].substring(errIdx + 1);
                else
                    return "";
            }
		}

		// Any other mode skips the network entirely and returns the empty res.
		if (paramStrArr[1].equals("aikotoba_connect")) {
			int statusCode;

            try {
                con = (HttpURLConnection) u.toURL().openConnection();
                con.setRequestMethod("GET");
                con.setReadTimeout(10000); // Allow 10 seconds
                con.setConnectTimeout(10000); // Timeout after 10 seconds
                // Redirects are not followed, so a 3xx reply counts as below 400 and its own body
                // is read.
                con.setInstanceFollowRedirects(false);
                con.setDoOutput(false);
                con.setDoInput(true);
            } catch (Exception e) {
                return (null);
            }

            try {
                con.connect();
                statusCode = con.getResponseCode();

                // A status of 400 or above leaves res empty rather than reading an error body.
                if (statusCode < 400) {
                    InputStream istream = con.getInputStream();
                    InputStreamReader streamReader = new InputStreamReader(istream);
                    BufferedReader bufferReader = new BufferedReader(streamReader);

                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line body comes back joined with no
                    // separators.
                    while ((line = bufferReader.readLine()) != null) {
                        builder.append(line);
                    }
                    res = builder.toString();
                    istream.close();
                }
            } catch (Exception e) {
                // Failures return null before result and running are set here; onPostExecute then
                // sets both.
                return (null);
            } finally {
                con.disconnect();
            }
		}

		result = res;
		running = false;
		return res;
	}

	/** The system calls this to perform work in the UI thread and delivers
	 * the result from doInBackground() */
	public void onPostExecute(Object ret) {
		result = (String) ret;
		running = false;
	}
}
