/*
 * Sends one browser HTTP request and keeps the open connection in the connection field, so
 * getInputStream or readAll can read the reply body and close can release it. Headers queued by
 * addHeader are applied in insertion order on each attempt, after the method is set. Without
 * direct mode, the URL is rewritten to a fixed gateway address, and the real host is sent in
 * X-Online-Host. A redirect is resolved against the current URL and tried once more. A redirect to
 * a file-like target is handed to the owner as a pending download instead.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The browser's HTTP request for a page or an image: GET, or POST with a body, directly
 * (proxyType 1) or through the gateway. sendRequest gives 0 for a 200 or 206 reply, 1 for any
 * other reply or a redirect to a file link (handed to the owner's download list), and 3 to 6 for
 * the exceptions caught.
 */
public final class BrowserRequest
{

	public BrowserRequest(BrowserView browser)
	{
		headers = new Vector();
		method = "GET";
		// Stays -1 until a reply has been read by sendRequest.
		responseCode = -1;
		connection = null;
		owner = browser;
	}

	public final int sendRequest(String url, int proxyType, boolean followRedirects, byte body[])
	{
		try
		{
			// As in HttpConnector and HttpFetcher, at most two attempts: one redirect is followed,
			// a second one fails the request.
			int attempts = 0;
			do
			{
				// Only proxyType 1 opens the URL as given; every other value takes the gateway
				// branch.
				if(proxyType == 1)
				{
					if((connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true)) == null)
						return 1;
					connection.setRequestMethod(method);
					for(int i = 0; i < headers.size(); i++)
					{
						String nv[] = (String[])headers.elementAt(i);
						connection.setRequestProperty(nv[0], nv[1]);
					}

					connection.setRequestProperty("Accept", "*/*");
					
				} else
				{
					String path = "";
					String host = "";
					int hostStart = url.indexOf("://") + 3;
					int hostEnd = url.indexOf('/', hostStart);
					if(hostEnd == -1)
					{
						host = url.substring(hostStart);
					} else
					{
						host = url.substring(hostStart, hostEnd);
						path = url.substring(hostEnd + 1);
					}
					// go through the gateway; the real host travels in X-Online-Host
					connection = (HttpConnection)Connector.open((new StringBuffer()).append("http://").append("10.0.0.172").append(":80").append("/").append(path).toString(), Connector.READ_WRITE, true);
					if(connection == null)
						return 1;
					connection.setRequestMethod(method);
					connection.setRequestProperty("X-Online-Host", host);
					connection.setRequestProperty("Accept", "*/*");
					for(int i = 0; i < headers.size(); i++)
					{
						String nv[] = (String[])headers.elementAt(i);
						connection.setRequestProperty(nv[0], nv[1]);
					}

				}
				// A body is written only for POST. A write failure is printed, and the code still
				// goes on to read a response code.
				if(method.equals("POST") && body != null)
				{
					try
					{
						if(connection != null)
						{
							OutputStream os = connection.openOutputStream();
							os.write(body);
							os.flush();
							os.close();
						}
					}
					catch(IOException ex)
					{
						ex.printStackTrace();
					}
				}
				// Reading the response code is what sends the request and waits for the reply.
				responseCode = connection.getResponseCode();
				System.out.println((new StringBuffer()).append("ResponseCode:").append(responseCode).toString());
				// The connection is left open here so the caller can read the body.
				if(responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_PARTIAL)
				{
					String contentType = connection.getHeaderField("Content-Type");
					System.out.println((new StringBuffer()).append("Content-Type:").append(contentType).toString());
					return 0;
				}
				if(responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM)
				{
					String newURL = connection.getHeaderField("location");
					System.out.println((new StringBuffer()).append("newURL = ").append(newURL).toString());
					System.out.println((new StringBuffer()).append("url = ").append(url).toString());
					// A relative Location is resolved against the URL of this attempt. The
					// normalized result is the URL for the next attempt.
					newURL = TextUtil.normalizeUrl(TextUtil.resolveUrl(url, newURL));
					url = newURL;
					System.out.println((new StringBuffer()).append("302:").append(url).toString());
					connection.close();
					connection = null;
					String path = url.substring(0, url.indexOf('?') != -1 ? url.indexOf('?') : url.length());
					System.out.println((new StringBuffer()).append("temporaryUrl = ").append(path).toString());
					if(path.endsWith(".jad") || path.endsWith(".jar") || path.endsWith(".sisx") || path.endsWith(".mp3") || path.endsWith(".zip") || path.endsWith(".sis"))
					{
						if(owner != null)
						{
							// The owner gets the file URL with offset 0 and a pending flag, and no
							// page is loaded.
							owner.downloadUrl = url;
							owner.downloadOffset = 0;
							owner.downloadPending = true;
						}
						return 1;
					}
					// The owner's current URL follows the redirect before the second attempt.
					if(owner != null)
						owner.currentUrl = url;
				} else
				{
					// A 500 reply returns with the connection still open; every other code closes
					// it first.
					if(responseCode == HttpConnection.HTTP_INTERNAL_ERROR)
						return 1;
					connection.close();
					connection = null;
					return 1;
				}
			} while(++attempts < 2);
			// Reached only when the second attempt is also a redirect.
			return 1;
		}
		catch(ConnectionNotFoundException ex)
		{
			return 3;
		}
		catch(NullPointerException ex)
		{
			return 4;
		}
		catch(SecurityException ex)
		{
			return 5;
		}
		catch(Exception ex)
		{
			return 6;
		}
	}

	/**
	 * Each pair is stored as a two-element array and resent on every attempt, including after a
	 * redirect.
	 */
	public final void addHeader(String name, String value)
	{
		String pair[] = {
			name, value
		};
		headers.addElement(pair);
	}

	public final void close()
	{
		// The field is cleared only when close succeeds.
		if(connection != null)
			try
			{
				connection.close();
				connection = null;
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
	}

	/**
	 * Returns null when there is no connection or opening the stream fails.
	 */
	public final InputStream getInputStream()
	{
		InputStream is = null;
		if(connection != null)
			try
			{
				is = connection.openInputStream();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		return is;
	}

	/**
	 * With a known length, exactly that many bytes are read, and an early end of the reply throws.
	 * Otherwise the body is read in 1024-byte chunks until -1. A length of 0 gives an empty array,
	 * and any failure gives null.
	 */
	public final byte[] readAll()
	{
		byte ret[] = null;
		if(connection != null)
			try
			{
				InputStream is = getInputStream();
				// getLength gives -1 when the reply has no known length.
				int contentLength = (int)connection.getLength();
				if(contentLength >= 0)
				{
					ret = new byte[contentLength];
					int totalRead;
					int numRead;
					for(totalRead = 0; totalRead < contentLength; totalRead += numRead)
					{
						numRead = is.read(ret, totalRead, contentLength - totalRead);
						if(numRead == -1)
							throw new IOException("reply ended early");
					}

				} else
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte bytes[] = new byte[1024];
					for(int numRead = 0; numRead != -1;)
					{
						numRead = is.read(bytes);
						if(numRead > 0)
							bos.write(bytes, 0, numRead);
					}

					ret = bos.toByteArray();
					bos.close();
				}
				is.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				ret = null;
			}
		return ret;
	}

	private Vector headers;
	/**
	 * Read on every attempt; set to "POST" before sendRequest for a body to be written.
	 */
	String method;
	private int responseCode;
	HttpConnection connection;
	private BrowserView owner;
}
