/*
 * Wraps another trust manager and tightens server certificate checks for hosts at or directly
 * under a configured base domain. Client checks and server checks without a socket or engine go
 * straight to the delegate. For a server check, the peer host is read from the socket or engine
 * and classified by shouldDelegateToDefaultTrustManager. Hosts outside the base domain keep the
 * delegate's own host-aware check. For the base domain itself or a single label below it, the
 * delegate validates only the chain, and then the leaf certificate's DNS names must name the host,
 * the base domain, or "*." plus the base domain.
 */
package de.braretix.gateway.security.tls;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;

import org.jspecify.annotations.Nullable;

public final class DomainAwareX509ExtendedTrustManager extends X509ExtendedTrustManager {
  /**
   * The type of a dNSName entry among a certificate's subject alternative names.
   */
  private static final int DNS_NAME_TYPE = 2;

  /**
   * Performs all chain validation; this class only replaces the delegate's host check, and only
   * for hosts in the base domain.
   */
  private final X509ExtendedTrustManager _delegate;

  /**
   * Held lower-cased; a null value sends every server check to the delegate unchanged.
   */
  private final @Nullable String _baseDomainHost;

  public DomainAwareX509ExtendedTrustManager(
      final X509ExtendedTrustManager delegate, final String baseDomainHost) {
    _delegate = delegate;
    // Lower-cased once, so the equality and suffix tests below compare hosts in a single case.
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
    // May be null when no handshake session and no connected address exist, which makes the check
    // fall back to the delegate.
    String host = getHost(socket);
    if (shouldDelegateToDefaultTrustManager(host)) {
      _delegate.checkServerTrusted(chain, authType, socket);
    } else {
      // The form without a socket skips the delegate's endpoint identification. The name check
      // then runs on chain[0], the leaf, and only after the delegate has accepted the chain.
      _delegate.checkServerTrusted(chain, authType);
      checkIssuedForBaseDomain(chain[0], host);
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
      // Same split as the socket variant, with the host taken from the engine.
      _delegate.checkServerTrusted(chain, authType);
      checkIssuedForBaseDomain(chain[0], host);
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return _delegate.getAcceptedIssuers();
  }

  /**
   * With base "example.org": "example.org" and "a.example.org" return false and get the
   * base-domain check; "a.b.example.org" and "other.net" return true.
   */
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
    // An empty label only occurs for a host such as ".example.org"; a label containing a dot means
    // the host is more than one level below the base.
    return labelBeforeBase.isEmpty() || labelBeforeBase.contains(".");
  }

  /**
   * The delegate has checked the chain without the host, so the certificate must still be issued
   * for the host itself, the base domain or all its direct subdomains.
   */
  private void checkIssuedForBaseDomain(final X509Certificate certificate, final String host)
      throws CertificateException {
    // Names match only by exact, case-insensitive equality, so a wildcard counts only as the
    // literal "*." plus the base domain, never as a pattern.
    String normalizedHost = normalize(host);
    for (String name : dnsNames(certificate)) {
      String normalizedName = normalize(name);
      if (normalizedName.equals(normalizedHost) || normalizedName.equals(_baseDomainHost)
          || normalizedName.equals("*." + _baseDomainHost)) {
        return;
      }
    }
    // Also reached when the certificate carries no DNS names and no common name.
    throw new CertificateException("certificate is issued neither for " + host + " nor for " + _baseDomainHost);
  }

  /**
   * The DNS names of the certificate; as in the HTTPS host check, its common name counts only
   * when it has none.
   */
  private static List<String> dnsNames(final X509Certificate certificate) throws CertificateException {
    List<String> names = new ArrayList<>();
    // Returns null when the extension is absent; each entry is a list of the Integer name type
    // followed by its value.
    Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
    if (alternativeNames != null) {
      for (List<?> alternativeName : alternativeNames) {
        // Only dNSName entries are kept; for that type the Java API gives the value as a String.
        if (Integer.valueOf(DNS_NAME_TYPE).equals(alternativeName.get(0))) {
          names.add((String) alternativeName.get(1));
        }
      }
    }
    if (names.isEmpty()) {
      try {
        // Parses the subject in its RFC 2253 form and collects every CN attribute in order.
        for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
          if ("CN".equalsIgnoreCase(rdn.getType())) {
            names.add(rdn.getValue().toString());
          }
        }
      } catch (InvalidNameException e) {
        // A subject that cannot be parsed fails the certificate check and so rejects the
        // handshake.
        throw new CertificateException(e);
      }
    }
    return names;
  }

  /**
   * Prefers the handshake session's peer host. Otherwise it uses the remote address's host name,
   * which can trigger a reverse lookup, or null when the socket is not connected.
   */
  private static @Nullable String getHost(final Socket socket) {
    if (socket instanceof SSLSocket sslSocket) {
      SSLSession session = sslSocket.getHandshakeSession();
      if (session != null) {
        return session.getPeerHost();
      }
    }
    return socket.getInetAddress() != null ? socket.getInetAddress().getHostName() : null;
  }

  /**
   * Can be null when the engine was created without peer information; such hosts go to the
   * delegate.
   */
  private static String getHost(final SSLEngine engine) {
    return engine.getPeerHost();
  }

  /**
   * Locale.ROOT keeps lower-casing independent of the default locale, for example Turkish dotted
   * and dotless i.
   */
  private static String normalize(final String host) {
    return host.toLowerCase(Locale.ROOT);
  }
}
