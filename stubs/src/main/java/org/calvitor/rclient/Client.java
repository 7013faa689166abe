/*
 * Stand-in for the card repository client (org.calvitor.rclient.Client), which is not served.
 * getPin posts the card id and the security string to the repository URL and returns its answer
 * as a Pin with status 1, or a blank Pin (status 0) if there is no repository or it refuses.
 */
package org.calvitor.rclient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import tokens.Pin;

public class Client
{
	public Pin getPin(String server, String cardId, String securityString)
	{
		if (server == null || server.length() == 0)
			return new Pin();
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(server).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String body = "card=" + URLEncoder.encode(cardId, "UTF-8") + "&string=" + URLEncoder.encode(securityString, "UTF-8");
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			if (c.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				try (InputStream in = c.getInputStream())
				{
					in.transferTo(data);
				}
				return new Pin(1, data.toByteArray());
			}
		}
		catch (Exception e)
		{
			// no answer: the blank Pin
		}
		return new Pin();
	}
}
