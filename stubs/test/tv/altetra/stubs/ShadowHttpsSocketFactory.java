package tv.altetra.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the HTTPS socket factory of Apache httpclient's DefaultHttpClient (used by
 * MsrsImageLoader). In the sandbox, android-all's legacy org.apache.http.conn.ssl.SSLSocketFactory
 * takes the place of httpclient's class of the same name and lacks the SchemeSocketFactory
 * interface the client calls, so every HTTPS request failed (IncompatibleClassChangeError).
 * getSocketFactory hands out a subclass that has it. (Needs the package instrumented:
 * robolectric.properties instrumentedPackages.)
 */
@Implements(className = "org.apache.http.conn.ssl.SSLSocketFactory", isInAndroidSdk = false)
public class ShadowHttpsSocketFactory {

    @Implementation
    protected static SSLSocketFactory getSocketFactory() {
        try {
            return new Https();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The platform's factory (default trust, browser-compatible host names) as a scheme factory. */
    static class Https extends SSLSocketFactory implements SchemeLayeredSocketFactory {

        Https() throws Exception {
            super((KeyStore) null);
        }

        @Override
        public Socket createSocket(HttpParams params) throws IOException {
            return createSocket();
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local,
                HttpParams params) throws IOException {
            return connectSocket(socket, remote.getHostName(), remote.getPort(),
                    local == null ? null : local.getAddress(), local == null ? 0 : local.getPort(), params);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
                throws IOException {
            return createSocket(socket, target, port, true);
        }
    }
}
