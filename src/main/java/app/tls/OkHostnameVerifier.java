/*
 * Checks that an HTTPS peer's leaf certificate names the host being connected to, using only
 * subject alternative names. An IP address host is compared with the IP entries, and any other
 * host is lowercased and compared with the DNS entries, which may hold one leftmost wildcard.
 * Entries are taken from the X.509 list of type and value pairs, and unusable ones are skipped.
 */
package app.tls;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import okhttp3.internal.Util;

public final class OkHostnameVerifier implements HostnameVerifier {
    public static final OkHostnameVerifier INSTANCE;
    /**
     * These are the X.509 GeneralName tag numbers for dNSName (2) and iPAddress (7), which label
     * each entry from getSubjectAlternativeNames.
     */
    private static final int ALT_DNS_NAME = 2;
    private static final int ALT_IPA_NAME = 7;

    @Override
    public boolean verify(final String host, final SSLSession session) {
        try {
            final Certificate[] certificates = session.getPeerCertificates();
            // The peer's first certificate is the leaf. SSLPeerUnverifiedException extends
            // SSLException, so an unverified peer yields false.
            return this.matchesCertificate(host, (X509Certificate)certificates[0]);
        }
        catch (SSLException exception) {
            return false;
        }
    }

    public boolean matchesCertificate(final String host, final X509Certificate x509Certificate) {
        // An IP host is compared only with IP entries, ignoring case, so IPv6 hex digits match in
        // either case.
        if (Util.verifyAsIpAddress(host)) {
            final List<String> ipSubjectAlts = getSubjectAltNames(x509Certificate, ALT_IPA_NAME);
            for (int index = 0, size = ipSubjectAlts.size(); index < size; ++index) {
                if (host.equalsIgnoreCase(ipSubjectAlts.get(index))) {
                    return true;
                }
            }
            return false;
        }

        // Locale.US keeps lowercasing independent of the device locale, such as the Turkish
        // dotless i.
        final String canonicalHost = host.toLowerCase(Locale.US);
        final List<String> subjectAlts = getSubjectAltNames(x509Certificate, ALT_DNS_NAME);
        for (int index = 0, size = subjectAlts.size(); index < size; ++index) {
            if (verifyHostname(canonicalHost, subjectAlts.get(index))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each entry is a list whose first item is the type number and whose second is the value.
     * Entries that are short, null or of another type are skipped, and a certificate without the
     * extension or one that fails to parse gives an empty list.
     */
    public static List<String> getSubjectAltNames(final X509Certificate certificate, final int type) {
        final List<String> result = new ArrayList<String>();
        try {
            final Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            for (final Object subjectAltName : subjectAltNames) {
                final List<?> entry = (List<?>)subjectAltName;
                if (entry != null && entry.size() >= 2) {
                    final Integer altNameType = (Integer)entry.get(0);
                    if (altNameType != null && altNameType == type) {
                        final String altName = (String)entry.get(1);
                        if (altName != null) {
                            result.add(altName);
                        }
                    }
                }
            }
            return result;
        }
        catch (CertificateParsingException ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Collects IP entries first and then DNS entries.
     */
    public static List<String> allSubjectAltNames(final X509Certificate certificate) {
        final List<String> altIpaNames = getSubjectAltNames(certificate, 7);
        final List<String> altDnsNames = getSubjectAltNames(certificate, 2);
        final List<String> result = new ArrayList<String>(altIpaNames.size() + altDnsNames.size());
        result.addAll(altIpaNames);
        result.addAll(altDnsNames);
        return result;
    }

    private static boolean verifyHostname(final String hostname, final String pattern) {
        // Empty names, names with a leading dot and names ending in two dots never match.
        if (hostname == null || hostname.length() == 0 || hostname.startsWith(".") || hostname.endsWith("..")) {
            return false;
        }
        if (pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
            return false;
        }
        String expectedHostname = hostname;
        // Both names get a trailing dot, so "example.com" and "example.com." compare as equal.
        if (!hostname.endsWith(".")) {
            expectedHostname = hostname + '.';
        }
        String expectedPattern = pattern;
        if (!pattern.endsWith(".")) {
            expectedPattern = pattern + '.';
        }
        final String lowerCasePattern = expectedPattern.toLowerCase(Locale.US);
        if (!lowerCasePattern.contains("*")) {
            return expectedHostname.equals(lowerCasePattern);
        }
        // A wildcard is only allowed as the whole leftmost label: the pattern must start with
        // "*.", have no other '*' (char 42), be more than "*." alone, and be no longer than the
        // host.
        if (lowerCasePattern.startsWith("*.") && lowerCasePattern.indexOf(42, 1) == -1 && expectedHostname.length() >= lowerCasePattern.length() && !"*.".equals(lowerCasePattern)) {
            final String suffix = lowerCasePattern.substring(1);
            if (!expectedHostname.endsWith(suffix)) {
                return false;
            }
            // The part before the suffix must hold no '.' (char 46), so the wildcard covers one
            // label. For "*.example.com." the suffix has 13 characters: "a.example.com." starts it
            // at 1 and matches, while "b.a.example.com." starts it at 3, finds a dot at 1, and
            // fails.
            final int suffixStartIndexInHostname = expectedHostname.length() - suffix.length();
            return suffixStartIndexInHostname <= 0 || expectedHostname.lastIndexOf(46, suffixStartIndexInHostname - 1) == -1;
        }
        return false;
    }

    static {
        INSTANCE = new OkHostnameVerifier();
    }
}
