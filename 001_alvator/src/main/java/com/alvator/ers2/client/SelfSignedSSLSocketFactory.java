/*
 * Creates TLS sockets for the commons-httpclient library from one SSLContext, which the
 * constructor builds and every createSocket variant then uses. The no-argument constructor
 * installs the nested trust manager. That manager lets the JDK's default trust manager judge
 * client chains and multi-certificate server chains. It checks a server chain of exactly one
 * certificate itself. Subclasses can pass their own key and trust managers through the protected
 * constructor instead.
 */
package com.alvator.ers2.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * An httpclient socket factory for TLS that accepts a server's self-signed
 * certificate; any other certificate chain must be trusted as usual.
 */
public class SelfSignedSSLSocketFactory implements SecureProtocolSocketFactory {

  /**
   * Built once in the constructor; each createSocket call asks it for a fresh socket factory.
   */
  private SSLContext m_Context;

  public SelfSignedSSLSocketFactory() {
    // Passing null key managers means the client presents no certificate of its own.
    this(null, new TrustManager[] { new SelfSignedTrustManager() });
  }

  /**
   * A GeneralSecurityException from getInstance or init is rethrown unchecked, so construction
   * either yields a usable context or fails at once.
   */
  protected SelfSignedSSLSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) {
    try {
      m_Context = SSLContext.getInstance("TLS");
      // A null SecureRandom makes the context use the platform default source of randomness.
      m_Context.init(keyManagers, trustManagers, null);
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("TLS unavailable: " + ex, ex);
    }
  }

  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
      throws IOException {
    return m_Context.getSocketFactory().createSocket(host, port, localAddress, localPort);
  }

  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
      HttpConnectionParams params) throws IOException {
    // httpclient uses 0 for "no connect timeout", so that case goes to the plain four-argument
    // overload, which connects with no time limit.
    int timeout = params.getConnectionTimeout();
    if (timeout == 0) {
      return createSocket(host, port, localAddress, localPort);
    }
    // The socket is created unconnected so that the timeout can be passed to connect; the local
    // address is bound first because connect cannot bind afterwards.
    Socket socket = m_Context.getSocketFactory().createSocket();
    socket.bind(new InetSocketAddress(localAddress, localPort));
    socket.connect(new InetSocketAddress(host, port), timeout);
    return socket;
  }

  public Socket createSocket(String host, int port) throws IOException {
    return m_Context.getSocketFactory().createSocket(host, port);
  }

  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      throws IOException {
    // Layers TLS over a socket that is already connected, such as a tunnel through a proxy;
    // autoClose decides whether closing the TLS socket also closes the underlying one.
    return m_Context.getSocketFactory().createSocket(socket, host, port, autoClose);
  }

  /**
   * Trusts what the JDK trusts, and besides a chain of one certificate that is
   * currently valid and signed by its own key (a self-signed certificate).
   */
  private static class SelfSignedTrustManager implements X509TrustManager {

    private X509TrustManager m_Default;

    SelfSignedTrustManager() {
      try {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory fall back to the JDK's default trusted certificates.
        tmf.init((KeyStore) null);
        // Takes the first manager returned and casts it; the constructor fails with a
        // ClassCastException if that manager isn't an X509TrustManager.
        m_Default = (X509TrustManager) tmf.getTrustManagers()[0];
      } catch (GeneralSecurityException ex) {
        throw new IllegalStateException("No default trust manager: " + ex, ex);
      }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      m_Default.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      // A null, empty or multi-certificate chain goes to the default manager. A one-certificate
      // chain must be inside its validity dates, checked by checkValidity, and its signature must
      // verify with its own public key. A failed signature check is rethrown as
      // CertificateException.
      if (chain != null && chain.length == 1) {
        chain[0].checkValidity();
        try {
          chain[0].verify(chain[0].getPublicKey());
        } catch (GeneralSecurityException ex) {
          throw new CertificateException("Not self-signed: " + ex, ex);
        }
      } else {
        m_Default.checkServerTrusted(chain, authType);
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      // Advertises only the default issuers, so a peer never learns that self-signed server
      // certificates are accepted as well.
      return m_Default.getAcceptedIssuers();
    }
  }
}
