/*
 * Builds and caches process-wide Apache HttpClient instances for the request classes. getClient
 * lazily creates one shared client over a thread-safe connection pool with fixed timeouts, pool
 * limits and HTTP/1.1. getSecureClient lazily creates a separate client whose HTTPS scheme uses
 * PinnedSSLSocketFactory loaded with the app's certificate, and hands back a fresh unpooled client
 * when that setup throws. Both getters are synchronized on the class, so the first caller builds
 * the instance and later callers reuse it. resetClient clears both cached fields and shuts the old
 * connection managers down in the background, so the next getter call builds new clients.
 */
package cnc.cad.netmaster.request;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;

public class HttpClientHelper {
    /**
     * Tag passed to LogUtil for the port fallback messages.
     */
    private static final String TAG = "HttpClientHelper";

    private static final boolean VERBOSE = true;

    private static final boolean ENABLED = true;

    /**
     * The maximum number of connections to maintain in the connection pool.
     */
    public static final int MAX_CONNECTIONS = 10;

    /**
     * The default connection/read timeout (in milliseconds).
     */
    public static final int DEFAULT_TIMEOUT_MS = 10 * 1000;

    /**
     * Sets the default socket buffer size to use when creating sockets.
     */
    public static final int SOCKET_BUFFER_SIZE = 8192;

    /**
     * A singleton instance to be shared throughout all connections in a process.
     */
    private static HttpClient sharedClient;

    /**
     * The instance of getSecureClient, kept apart from sharedClient so that each keeps its own socket factory.
     */
    private static HttpClient secureClient;

    /**
     * The per-route limit starts equal to the total limit, so with the defaults one host may take
     * all 10 pooled connections; these three values are read only when sharedClient is first
     * built.
     */
    private static int maxConnectionsPerRoute = MAX_CONNECTIONS;
    private static int connectTimeout = DEFAULT_TIMEOUT_MS;
    private static int socketTimeout = DEFAULT_TIMEOUT_MS;

    // Prevents instantiation.
    private HttpClientHelper() {
    }

    /**
     * 默认是80（HTTP）和443（HTTPS）端口的http客户端
     */
    public static synchronized HttpClient getDefaultClient() {
        // Because sharedClient is cached, this returns whatever client already exists, even one
        // built by getClient with other ports.
        return getClient(80, 443);
    }

    /**
     * 根据端口号创建HTTP客户端
     * 
     * @param httpPort
     *            为http设置的端口号
     * @param httpsPort
     *            为https设置的端口号
     * @return 返回使用ThreadSafeClientConnManager单例客户端连接
     */
    public static synchronized HttpClient getClient(int httpPort, int httpsPort) {
        // Ports below 1 fall back to the standard ones, e.g. getClient(0, 8443) registers http on
        // 80 and https on 8443. The ports only matter on the call that builds sharedClient; later
        // calls get the existing client whatever they pass.
        if (httpPort < 1) {
            httpPort = 80;
            LogUtil.logInfo(TAG, "Invalid HTTP port number specified, defaulting to 80");
        }
        if (httpsPort < 1) {
            httpsPort = 443;
            LogUtil.logInfo(TAG, "Invalid HTTPS port number specified, defaulting to 443");
        }
        if (sharedClient == null) {

            // Create the scheme registry.
            final SchemeRegistry registry = new SchemeRegistry();
            // Each Scheme pairs a name with its socket factory and the port used when a request
            // URL gives none.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), httpsPort));

            // Get and set other HTTP parameters.
            final BasicHttpParams params = new BasicHttpParams();
            // The ConnManagerParams timeout bounds the wait for a free pooled connection, while
            // the HttpConnectionParams values below bound the TCP connect and each socket read.
            ConnManagerParams.setTimeout(params, connectTimeout);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxConnectionsPerRoute));
            // Caps connections across all routes together; the per-route bean above caps each host
            // separately.
            ConnManagerParams.setMaxTotalConnections(params, HttpClientHelper.MAX_CONNECTIONS);
            HttpConnectionParams.setSoTimeout(params, socketTimeout);
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            HttpConnectionParams.setTcpNoDelay(params, true);
            HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);

            // Create the connection manager that will back the HttpClient.
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            // Only the scheme registry of this manager is used: the client is built on a new
            // ThreadSafeClientConnManager with the same params and that registry, after
            // checkArgument guards against a null manager.
            final ClientConnectionManager manager = createConnectionManager(registry, params);
            CommonUtils.checkArgument(manager != null,
                    "Custom implementation of #createConnectionManager(SchemeRegistry, BasicHttpParams) returned null");
            sharedClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, manager.getSchemeRegistry()),
                    params);
        }

        return sharedClient;
    }

    /**
     * Returns a new pooled, thread-safe manager over the given registry and params.
     */
    protected static ClientConnectionManager createConnectionManager(SchemeRegistry registry, BasicHttpParams params) {
        return new ThreadSafeClientConnManager(params, registry);
    }



    /**
     * Shared client whose HTTPS connections check server certificates against the app's certificate; falls back to a
     * basic client if it cannot be created.
     */
    public static synchronized HttpClient getSecureClient() {
        // Built once; later calls return the cached secureClient.
        if (secureClient == null) {
            InputStream trustStore = null;
            try {
                final SchemeRegistry registry = new SchemeRegistry();
                // load(null, null) initialises an empty in-memory keystore, which must happen
                // before setCertificateEntry; it then holds only the app's certificate under the
                // alias "ca" and becomes the trust store for PinnedSSLSocketFactory.
                KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
                ts.load(null, null);
                ts.setCertificateEntry("ca", GlobalApp.getInstance().certificate);

                SSLSocketFactory factory = new PinnedSSLSocketFactory(ts);
                // This verifier is read back in PinnedSSLSocketFactory.createSocket after the
                // handshake to match the host name against the server certificate.
                factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                registry.register(new Scheme("https", factory, 443));

                final BasicHttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "UTF-8");
                // This client waits 20 s for a pooled connection, for connect and for reads,
                // unlike the DEFAULT_TIMEOUT_MS used by getClient.
                ConnManagerParams.setTimeout(params, 20000L);
                HttpConnectionParams.setConnectionTimeout(params, 20000);
                HttpConnectionParams.setSoTimeout(params, 20000);

                // Plain http on port 80 is registered as well, so this client can also fetch http
                // URLs.
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

                final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
                secureClient = new DefaultHttpClient(manager, params);
            } catch (Exception e) {
                e.printStackTrace();
                // The fallback client is not cached, so secureClient stays null and the next call
                // retries the secure setup.
                return createBasicClient();
            } finally {

                if (trustStore != null)
                    try {
                        trustStore.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

            }
        }
        return secureClient;
    }

    /**
     * Unpooled DefaultHttpClient with 20 s connect and read timeouts; each call returns a new
     * instance that the caller owns.
     */
    public static HttpClient createBasicClient() {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        return new DefaultHttpClient(params);
    }

    /**
     * Removes and closes the current clients so that new ones will be created. Closing the current clients will force any
     * ongoing requests to fail.
     */
    public static void resetClient() {
        // The old instances are captured before the fields are cleared so the background thread
        // can shut them down while new getter calls build fresh clients.
        final HttpClient previous = sharedClient;
        final HttpClient previousSecure = secureClient;
        sharedClient = null;
        secureClient = null;

        // Shut the previous client down on a separate thread.
        new Thread() {
            // Shutdown runs on its own thread so the caller does not wait while pooled connections
            // close.
            public void run() {
                shutdownClient(previous);
                shutdownClient(previousSecure);
            }
        }.start();
    }

    private static void shutdownClient(HttpClient client) {
        // Does nothing for a client that was never created.
        if (client != null && client.getConnectionManager() != null) {
            client.getConnectionManager().shutdown();
        }
    }
}
