/*
 * Downloads a whole HTTP or HTTPS response into memory and decodes it as one string. The body is
 * copied 4096 bytes at a time into a growing byte buffer. The connection is disconnected in every
 * case, even when connecting or reading throws.
 */
package com.xk.android.game.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * URLからテキストを取得するクラス
 *
 */
public class TextFetcher {

	/**
	 * GETs the url (http or https, redirects followed) and returns the body as text in the given
	 * charset, UTF-8 when it is null. An error status throws IOException.
	 */
	public static String fetchText(String url, String charsetName)
			throws IOException, ParserConfigurationException, SAXException {
		HttpURLConnection connect = (HttpURLConnection) new URL(url).openConnection();
		connect.setInstanceFollowRedirects(true);
		try {
			// For an error status, getInputStream throws an IOException, which leaves the method
			// after the finally block has run.
			InputStream is = connect.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int readSize;
			while ((readSize = is.read(buffer)) != -1) {
				body.write(buffer, 0, readSize);
			}
			is.close();
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException.
			return body.toString(charsetName == null ? "UTF-8" : charsetName);
		} finally {
			connect.disconnect();
		}
	}

}
