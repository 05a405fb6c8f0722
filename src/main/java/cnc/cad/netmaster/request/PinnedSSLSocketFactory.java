/*
 * SSL socket factory for the Apache client whose TLS context accepts a server chain only when
 * every certificate is within its validity period and verifies against the public key of the app's
 * certificate. The constructor hands the keystore to the superclass, then builds its own TLS
 * context with a custom trust manager. Both createSocket overrides use that context, and the
 * layered one also runs the hostname verifier set by the caller after the handshake.
 */
package cnc.cad.netmaster.request;

import cnc.cad.netmaster.GlobalApp;

import java.io.IOException;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PinnedSSLSocketFactory extends SSLSocketFactory {
    /**
     * The field initialiser runs before the constructor body, so a missing TLS provider surfaces
     * as the constructor's NoSuchAlgorithmException.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public PinnedSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
                    throws CertificateException {
                // A null or empty chain is rejected before the loop, so it can never pass by
                // having nothing to check.
                if(x509Certificates == null){
                    throw new IllegalArgumentException("check server x509Certificates is null");
                }
                if(x509Certificates.length == 0){
                    throw new IllegalArgumentException("check server x509Certificates is empty");
                }
                // Every certificate, the leaf included, must verify against that one key, so a
                // chain whose leaf is signed by an intermediate is rejected.
                for (X509Certificate x509Certificate : x509Certificates) {
                    x509Certificate.checkValidity();
                    try {
                        x509Certificate.verify(GlobalApp.getInstance().certificate.getPublicKey());
                    } catch (NoSuchAlgorithmException e) {
                        // The checked crypto exceptions are wrapped so the handshake fails with a
                        // CertificateException.
                        throw new CertificateException(e);
                    } catch (InvalidKeyException e) {
                        throw new CertificateException(e);
                    } catch (NoSuchProviderException e) {
                        throw new CertificateException(e);
                    } catch (SignatureException e) {
                        throw new CertificateException(e);
                    }
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
        // No key managers means no client certificate is offered; a null SecureRandom lets the
        // context use its default.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The handshake is started explicitly so the certificate checks complete before the
        // hostname verifier reads the session; a mismatch makes verify throw an IOException and
        // the socket is not returned.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        sslSocket.startHandshake();
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same context; no hostname check happens on this
        // path.
        return sslContext.getSocketFactory().createSocket();
    }
}
