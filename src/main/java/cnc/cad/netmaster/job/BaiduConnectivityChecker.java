/*
 * Checks internet reachability by requesting a fixed HTTP URL with 10-second connect and read
 * timeouts. Only a 200 response returns true; any other status or an I/O or URL error returns
 * false after printing the stack trace.
 */
package cnc.cad.netmaster.job;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BaiduConnectivityChecker {


	private static final String PROBE_URL = "http://www.baidu.com/";
	HttpURLConnection connection;

	public boolean checkConnectivity() {
		try {
			connection = (HttpURLConnection) new URL(PROBE_URL).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return true;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}

		return false;

	}

}
