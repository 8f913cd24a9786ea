package de.braretix.gateway.security.tls;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;

import org.jspecify.annotations.Nullable;

public final class DomainAwareX509ExtendedTrustManager extends X509ExtendedTrustManager {
  private final X509ExtendedTrustManager _delegate;

  private final @Nullable String _baseDomainHost;

  public DomainAwareX509ExtendedTrustManager(
      final X509ExtendedTrustManager delegate, final String baseDomainHost) {
    _delegate = delegate;
    _baseDomainHost = normalize(baseDomainHost);
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] chain, final String authType)
      throws CertificateException {
    _delegate.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkClientTrusted(
      final X509Certificate[] chain, final String authType, final Socket socket)
      throws CertificateException {
    _delegate.checkClientTrusted(chain, authType, socket);
  }

  @Override
  public void checkClientTrusted(
      final X509Certificate[] chain, final String authType, final SSLEngine engine)
      throws CertificateException {
    _delegate.checkClientTrusted(chain, authType, engine);
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] chain, final String authType)
      throws CertificateException {
    _delegate.checkServerTrusted(chain, authType); // no host available → can't assess
  }

  @Override
  public void checkServerTrusted(
      final X509Certificate[] chain, final String authType, final Socket socket)
      throws CertificateException {
    String host = getHost(socket);
    if (shouldDelegateToDefaultTrustManager(host)) {
      _delegate.checkServerTrusted(chain, authType, socket);
    } else {
      _delegate.checkServerTrusted(chain, authType);
    }
  }

  @Override
  public void checkServerTrusted(
      final X509Certificate[] chain, final String authType, final SSLEngine engine)
      throws CertificateException {
    String host = getHost(engine);
    if (shouldDelegateToDefaultTrustManager(host)) {
      _delegate.checkServerTrusted(chain, authType, engine);
    } else {
      _delegate.checkServerTrusted(chain, authType);
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return _delegate.getAcceptedIssuers();
  }

  private boolean shouldDelegateToDefaultTrustManager(final @Nullable String host) {
    if (_baseDomainHost == null || host == null) {
      return true;
    }
    String normalizedHost = normalize(host);
    if (normalizedHost.equals(_baseDomainHost)) {
      return false;
    }
    String suffix = "." + _baseDomainHost;
    if (!normalizedHost.endsWith(suffix)) {
      return true;
    }
    String labelBeforeBase = normalizedHost.substring(0, normalizedHost.length() - suffix.length());
    return labelBeforeBase.isEmpty() || labelBeforeBase.contains(".");
  }

  private static @Nullable String getHost(final Socket socket) {
    if (socket instanceof SSLSocket sslSocket) {
      SSLSession session = sslSocket.getHandshakeSession();
      if (session != null) {
        return session.getPeerHost();
      }
    }
    return socket.getInetAddress() != null ? socket.getInetAddress().getHostName() : null;
  }

  private static String getHost(final SSLEngine engine) {
    return engine.getPeerHost();
  }

  private static String normalize(final String host) {
    return host.toLowerCase(Locale.ROOT);
  }
}
