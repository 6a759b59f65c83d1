package com.evberel.helper;

import android.net.Uri;
import android.util.Log;

import com.evberel.webservice.WebService;

public class UrlUtils {

	
	public static String createUrlPreFromQueryParameters(Uri dataUri,
			String urlScheme) {
		String server = dataUri.getHost();
		int port = 0;
		String protocol = dataUri.getScheme();

		server = dataUri.getQueryParameter("server");

		try {

			port = Integer.valueOf(dataUri
					.getQueryParameter("port"));

		} catch (Exception e) {
			Log.e("Significant",
					"createUrlPreFromQueryParameters: Konnte URL_KEY_PORT nicht auslesen.");
		}

		String pathSuffix = dataUri.getQueryParameter("path");
		if (pathSuffix == null || pathSuffix.trim().equalsIgnoreCase("")) {
			pathSuffix = "";
		} else {
			pathSuffix = "/" + pathSuffix;
		}

		String protocolString = dataUri
				.getQueryParameter("protocol");
		if (protocol.equalsIgnoreCase(urlScheme) || protocolString != null) {
			protocol = protocolString;
		}

		if (protocol == null) {
			// fall back to the default protocol
			protocol = decodeString(-1).intern();
		}

		String urlPre = protocol + "://" + server
				+ ((port > 0) ? (":" + port) : "") + pathSuffix;
		urlPre = urlPre + "/WorkstepController.";
		return urlPre;
	}
	
	
	public static String getServerFromURL(String url) {
		StringBuffer urlString = new StringBuffer(url.trim());

		final int serverStartIndex = urlString.indexOf(WebService.PROTOCOL_SEPARATOR);
		// Here we search for ":" in the string, beginning at the servername.
		// The rest of the String is contained by the serverport or the path of
		// the given url
		int serverEndIndex = urlString.indexOf(":", serverStartIndex
				+ WebService.PROTOCOL_SEPARATOR.length());

		if (serverEndIndex < 0)
			// this is the case, if there is no port given, so we just use the
			// character right before the path/query starts.
			serverEndIndex = urlString.indexOf("/", serverStartIndex
					+ WebService.PROTOCOL_SEPARATOR.length());

		if (serverEndIndex < 0)
			// neither port nor path given, the server name reaches to the end
			serverEndIndex = urlString.length();

		return urlString.substring(serverStartIndex
				+ WebService.PROTOCOL_SEPARATOR.length(), serverEndIndex);
	}

	
	/*
	 * Encoded bytes and the function decoding a string from them.
	 */
	private final static byte []encodedBytes = { 3, 84, 85, -68, 8, -4, -8};
	
	private static String decodeString(int initialOffset) {
		int i = initialOffset + 4;

		byte decodedBytes[] = new byte[4];
		int currentOffset = 104;
		int currentPos = 0;
		do {
			i++;
			decodedBytes[currentPos] = (byte) currentOffset;

			currentPos++;
			if (currentPos == 4)
				break;

			int currentByteValue = encodedBytes[i];
			currentOffset += currentByteValue;

			currentOffset = currentOffset + 4;
		} while (true);
		return new String(decodedBytes, 0);
	}
	
}
