/*
 * Wraps three blocking HttpURLConnection POSTs with empty bodies. One returns the response body in
 * an HttpResult marked SUCCESS or ERROR. One returns the body as a plain string, or the marker
 * "connect_error". One sends a CASTGC cookie, reads a JSON status and takes a CASJWC value from
 * the Set-Cookie headers. Each reads the whole body with a Scanner split on "\\A", logs to
 * standard output, opens its own connection and blocks the calling thread while connecting and
 * reading.
 */
package cn.com.lanlano.chsiapp.http;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

import cn.com.lanlano.chsiapp.model.HttpResult;
import cn.com.lanlano.chsiapp.model.HttpResult.ResponseType;
import cn.com.lanlano.chsiapp.model.HttpResult.ResultStatus;

public class ChsiHttpClient {
	/**
	 * Each check is delegated to HttpsURLConnection's default verifier, fetched at verify time, so
	 * a later change of that default also changes the answers here.
	 */
	public static final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
	
	/**
	 * Post a request with the login authorization and wrap the response in an HttpResult.
	 * 
	 * @param httpUrl
	 *            The Http URL
	 * @param auth
	 *            The login auth token
	 * @return HttpResult, or null if the request failed
	 */
	public static HttpResult postForResult(String httpUrl, String auth) {
		System.out.println(httpUrl);
		HttpResult result = null;
		try {
			// Only newlines and spaces are percent-encoded, so "a b\nc" becomes "a%20b%0ac"; all
			// other characters reach new URL unchanged.
			String url = httpUrl.replaceAll("\n", "%0a").replaceAll(" ","%20");
			URL httpURL = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) httpURL.openConnection();

			connection.setReadTimeout(30 * 1000);
			connection.setDoInput(true);
			// No body is written, so with Content-length "0" the POST goes out empty;
			// getResponseCode below is what actually sends it.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("User-Agent","User-Agent: Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A405 Safari/8536.25");
			connection.setRequestProperty("Content-length",String.valueOf("".length()));
			// The token follows the fixed "ChsiLogin auth=" prefix; a null auth becomes the text
			// "null" through string concatenation.
			String authorization = "ChsiLogin auth="+auth;
			connection.setRequestProperty("Authorization",authorization);

			int responsecode = connection.getResponseCode();
			if (responsecode == HttpURLConnection.HTTP_OK) {
				result = new HttpResult();
				result.setStatus(ResultStatus.SUCCESS);
				result.setResponseType(ResponseType.STRING);
				InputStream inputStream = connection.getInputStream();
				// The \\A delimiter matches only at the start of input, so next() returns the
				// whole stream as one token; an empty body leaves hasNext false and gives "".
				Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
				result.setData(scanner.hasNext() ? scanner.next() : "");
				scanner.close();
			} else {
				result = new HttpResult();
				result.setStatus(ResultStatus.ERROR);
				result.setResponseType(ResponseType.STRING);
				// On a non-200 status, the body is not read and data holds the status code as
				// text, e.g. "404".
				result.setData(responsecode + "");
			}
			System.out.println("[postAndGetDaet] responsecode== "+ responsecode);
		} catch (Exception e) {
			// A failure is only logged, and result is returned as it stood: null if the failure
			// came before the response code was read. Callers therefore need to handle null as
			// well as ERROR.
			e.printStackTrace();
			System.out.println("Exception e: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Sends the same empty POST without Authorization or Accept-Charset headers, and encodes only
	 * newlines. Both a non-200 status and any exception yield "connect_error".
	 */
	public static String postAndGetResponse(String httpUrl) {
		System.out.println(httpUrl);
		String response = "";
		try {
			String url = httpUrl.replaceAll("\n", "%0a");
			URL httpURL = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) httpURL
					.openConnection();
			connection.setReadTimeout(30 * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			connection
					.setRequestProperty(
							"User-Agent",
							"User-Agent: Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A405 Safari/8536.25");
			connection.setRequestProperty("Content-length",
					String.valueOf("".length()));

			int responsecode = connection.getResponseCode();

			if (responsecode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
				response = scanner.hasNext() ? scanner.next() : "";
				scanner.close();
			} else {
				response = "connect_error";
			}
			System.out.println("[postAndGetDaet] responsecode== "
					+ responsecode);
			System.out.println("response== " + response);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception e: " + e.getMessage());
			response = "connect_error";
		}

		return response;
	}

	// Returns the value of the first Set-Cookie entry that starts with the given key (header names
	// are case-insensitive)
	private static String findCookieValue(String key,
			Map<String, List<String>> maps) {
		// HttpURLConnection's header map can hold a null key for the status line;
		// equalsIgnoreCase(null) returns false, so that entry is skipped.
		Set<String> keys = maps.keySet();
		StringBuilder cookie = new StringBuilder();
		for (String k : keys) {
			if ("Set-Cookie".equalsIgnoreCase(k)) {
				List<String> lists = maps.get(k);
				for (String str : lists) {
					// Matching is by prefix, and the loop returns on the first Set-Cookie string
					// that begins with key.
					if (str.startsWith(key)) {
						// Returns the text between "key=" and the first ';' or the end, so
						// "CASJWC=abc; Path=/" and "CASJWC=abc" give "abc".
						int end = str.indexOf(";");
						return str.substring(key.length() + 1,
								end < 0 ? str.length() : end);
					}
				}
			}
		}
		// Returns null when no header matched; checkAuthorization passes that null on to its
		// caller.
		return null;
	}

	/**
	 * Returns the CASJWC cookie value when the login is accepted, and "unauthorized" on a FAILURE
	 * status, a non-200 response or any exception. It returns null when the status passes but no
	 * CASJWC cookie is set.
	 */
	public static String checkAuthorization(String httpUrl, String castGC) {
		String authStr = "unauthorized";
		try {
			System.out.println(httpUrl);
			URL httpURL = new URL(httpUrl);
			HttpURLConnection connection = (HttpURLConnection) httpURL
					.openConnection();
			connection.setReadTimeout(30 * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-length",
					String.valueOf("".length()));

			connection.setRequestProperty("Accept-Charset", "UTF-8");

			String authorization = "CASTGC=" + castGC;
			// The ticket goes out as a Cookie header, not in Authorization as postForResult does.
			connection.setRequestProperty("Cookie", authorization);
			
			if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
				InputStream inputStream = connection.getInputStream();
				Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
				String jsonStr = scanner.hasNext() ? scanner.next() : "";
				scanner.close();
				JSONObject jsonObject = new JSONObject(jsonStr);
				
				// new JSONObject throws on a body that isn't JSON, and getString throws when
				// "status" is missing; both land in the catch and give "unauthorized".
				String status = jsonObject.getString("status");
				// Only "FAILURE", in any letter case, counts as a rejection; any other status
				// value goes on to the cookie lookup.
				if (status.equalsIgnoreCase("FAILURE")) {
					authStr = "unauthorized";
				} else {
					authStr = findCookieValue("CASJWC", connection.getHeaderFields());
				}
			} else {
				authStr = "unauthorized";
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Check Auth Exception e: " + e.getMessage());
			authStr = "unauthorized";
		}

		return authStr;
	}
}
