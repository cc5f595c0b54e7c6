/*
 * Orders a server's certificates into a path from the leaf to a trusted certificate. Each step
 * first asks the trust index for a trusted issuer of the newest certificate in the path, then
 * falls back to searching the certificates the peer sent that have not been used yet. The path
 * ends at a self-signed trusted certificate, or at the last trusted one when the peer's
 * certificates run out. Failing to reach any trusted certificate, or taking more than nine steps,
 * raises SSLPeerUnverifiedException.
 */
package app.tls;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.internal.tls.CertificateChainCleaner;
import okhttp3.internal.tls.TrustRootIndex;

/**
 * Rebuilds the peer's certificate chain from the leaf certificate up to a trusted root.
 */
public final class BasicCertificateChainCleaner extends CertificateChainCleaner {
    public final TrustRootIndex trustRootIndex;

    public BasicCertificateChainCleaner(final TrustRootIndex trustRootIndex) {
        super();
        this.trustRootIndex = trustRootIndex;
    }

    @Override
    public List<Certificate> clean(final List<Certificate> chain, final String hostname) throws SSLPeerUnverifiedException {
        // The deque is a copy, so taking certificates from it leaves the caller's list unchanged;
        // the first element is taken as the leaf, and an empty chain makes removeFirst throw
        // NoSuchElementException.
        final Deque<Certificate> queue = new ArrayDeque<Certificate>(chain);
        final List<Certificate> result = (List<Certificate>)new ArrayList();
        result.add(queue.removeFirst());
        boolean signedByKnownRoot = false;
        for (int c = 0; c < 9; ++c) {
            final X509Certificate toVerify = (X509Certificate)result.get(result.size() - 1);
            final X509Certificate trustedIssuer = this.trustRootIndex.findByIssuerAndSignature(toVerify);
            if (trustedIssuer != null) {
                // When the leaf itself is the trusted certificate it is not added a second time.
                if (result.size() > 1 || !toVerify.equals(trustedIssuer)) {
                    result.add(trustedIssuer);
                }
                if (this.signedBy(trustedIssuer, trustedIssuer)) {
                    return result;
                }
                // A trusted certificate that is not self-signed lets the loop keep climbing, and
                // it is also enough to succeed if the peer's certificates run out.
                signedByKnownRoot = true;
            } else {
                final Iterator<Certificate> i = queue.iterator();
                X509Certificate issuer;
                do {
                    if (!i.hasNext()) {
                        if (signedByKnownRoot) {
                            return result;
                        }
                        throw new SSLPeerUnverifiedException(new StringBuilder(29 + String.valueOf(toVerify).length()).append("Failed to find a trusted cert that signed ").append(String.valueOf(toVerify)).toString());
                    }
                    issuer = (X509Certificate) i.next();
                } while (!this.signedBy(toVerify, issuer));
                // The matched issuer is dropped from the queue so it cannot be picked again on a
                // later step.
                i.remove();
                result.add(issuer);
            }
        }
        throw new SSLPeerUnverifiedException(new StringBuilder(34 + String.valueOf(result).length()).append("Certificate chain too long: ").append(String.valueOf(result)).toString());
    }

    /**
     * The issuer name must equal the signer's subject name before the signature is checked; any
     * verification failure gives false.
     */
    public final boolean signedBy(final X509Certificate toVerify, final X509Certificate signingCert) {
        if (!toVerify.getIssuerDN().equals(signingCert.getSubjectDN())) {
            return false;
        }
        try {
            toVerify.verify(signingCert.getPublicKey());
            return true;
        } catch (GeneralSecurityException verifyFailed) {
            return false;
        }
    }

    @Override
    public boolean equals(final Object other) {
        return other == this || (other instanceof BasicCertificateChainCleaner && ((BasicCertificateChainCleaner) other).trustRootIndex.equals(trustRootIndex));
    }

    @Override
    public int hashCode() {
        return this.trustRootIndex.hashCode();
    }
}
