/*
 * Declares an abstract X509TrustManager whose subclasses must also provide client and server trust
 * checks that receive the connection's Socket or SSLEngine.
 */
package cnc.cad.netmaster.utils;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509TrustManager;

/**
 * Kept abstract, so subclasses must also implement the interface's own two-argument checks and
 * getAcceptedIssuers.
 */
public abstract class BaseTrustManager implements X509TrustManager  {

	// trust checks that also take the socket or engine of the connection
	abstract public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)  throws CertificateException;
	abstract public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException;
	abstract public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException;
	abstract public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException;
}
