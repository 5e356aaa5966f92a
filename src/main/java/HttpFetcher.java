/*
 * Opens an HTTP connection for a URL, either directly or through a fixed gateway that is told the
 * real host in a header, and keeps it open for the caller to read. fetch loops at most twice,
 * closing any earlier connection first, so a 302 reply or a WML reply gets one more attempt. After
 * a successful fetch, openStream returns the body stream of the kept connection, and close drops
 * the connection. status is 1 while fetching and after success, and 2 otherwise.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher {
    HttpConnection connection;
    InputStream input;
    /**
     * Starts at 2, the value fetch sets on failure and close always sets.
     */
    int status = 2;

    /**
     * Follows at most one 302 redirect; mode 1 connects directly, mode 2 through the gateway.
     * Returns true only for a 200 or 206 reply that is not WML.
     */
    public boolean fetch(String url, int mode, HttpHeader[] headers) {
        boolean ok;
        int redirects;
        status = 1;
        ok = false;
        try {
            // Two passes: the first request plus one more after a redirect or a WML reply; a
            // second 302 ends the loop with ok still false.
            for (redirects = 0; redirects < 2; redirects++) {
                // Releases the connection from an earlier fetch or from the previous pass before
                // opening a new one.
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                switch (mode) {
                    case 1:
                        connection = (HttpConnection)Connector.open(url, Connector.READ);
                        if (connection == null) {
                            status = 2;
                            return false;
                        }
                        break;
                    case 2: {
                        int hostStart = url.indexOf("://") + 3;
                        int hostEnd = url.indexOf('/', hostStart);
                        String host = url.substring(hostStart, hostEnd);
                        String path = url.substring(hostEnd + 1);
                        // go through the WAP gateway and pass the real host in a header
                        connection = (HttpConnection)Connector.open("http://10.0.0.172/" + path);
                        if (connection == null) {
                            status = 2;
                            return false;
                        }
                        connection.setRequestProperty("X-Online-Host", host);
                        break;
                    }
                }
                // Caller headers are set first, then the three fixed ones.
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        connection.setRequestProperty(headers[i].name, headers[i].value);
                    }
                }
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Connection", "close");
                // getResponseCode sends the request on first use; any code other than 200, 206 or
                // 302 closes the connection and stops the loop.
                if (connection.getResponseCode() != HttpConnection.HTTP_OK
                        && connection.getResponseCode() != HttpConnection.HTTP_PARTIAL) {
                    if (connection.getResponseCode() != HttpConnection.HTTP_MOVED_TEMP) {
                        log("Нарушения связи или режим подключения не поддерживаются!");
                        connection.close();
                        connection = null;
                        break;
                    } else {
                        // A relative Location is resolved against the URL asked for; a 302 without
                        // one still fails the fetch.
                        url = TextUtil.resolveUrl(url, connection.getHeaderField("location"));
                    }
                } else {
                    String contentType = connection.getHeaderField(
                            "Content-Type");
                    if (contentType == null || !contentType.startsWith(
                            "text/vnd.wap.wml")) {
                        ok = true;
                        break;
                    }
                    // A WML reply is closed, and because url is unchanged the next pass requests
                    // the same URL again.
                    connection.close();
                    connection = null;
                }
            }
        } catch (ConnectionNotFoundException cnfe) {
            log(url + "Не удалось установить связь с сервером!" + cnfe.toString());
        } catch (NullPointerException npe) {
            log("NullPointerException" + npe.toString());
        } catch (SecurityException se) {
            log("Прекращение работы сети" + se.toString());
        } catch (Throwable t) {
            log(url + "Ошибка сети!" + t.toString());
        }
        // The loop's breaks and every caught exception end here, so status matches the returned
        // value.
        status = ok ? 1 : 2;
        return ok;
    }

    /**
     * If connection is null or openInputStream throws, the value returned is whatever input held
     * before, which may be null or an earlier stream.
     */
    public final InputStream openStream() {
        if (connection != null) {
            try {
                input = connection.openInputStream();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return input;
    }

    /**
     * Returns true whether or not a connection was held.
     */
    public boolean close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            connection = null;
        }
        status = 2;
        return true;
    }

    /**
     * Each message goes to standard output with the XHttp@ prefix.
     */
    private static void log(String message) {
        System.out.println("XHttp@" + message);
    }
}
