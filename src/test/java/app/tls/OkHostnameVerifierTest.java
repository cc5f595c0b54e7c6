/*
 * Checks OkHostnameVerifier.matchesCertificate against the test leaf's names. The wildcard covers
 * exactly one extra label, case and a trailing dot are ignored, and an IP address matches only the
 * listed IP entry.
 */
package app.tls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OkHostnameVerifierTest {
    @Test
    public void wildcardCoversOneLabelAndIpsMatchOnlyIpEntries() {
        OkHostnameVerifier verifier = OkHostnameVerifier.INSTANCE;
        assertTrue(verifier.matchesCertificate("api.example.com", TestCertificates.LEAF));
        assertTrue(verifier.matchesCertificate("API.Example.COM.", TestCertificates.LEAF));
        assertFalse(verifier.matchesCertificate("a.api.example.com", TestCertificates.LEAF));
        // The wildcard needs a label in its place, so the bare domain fails.
        assertFalse(verifier.matchesCertificate("example.com", TestCertificates.LEAF));
        assertFalse(verifier.matchesCertificate("api.example.org", TestCertificates.LEAF));
        assertTrue(verifier.matchesCertificate("10.0.0.1", TestCertificates.LEAF));
        assertFalse(verifier.matchesCertificate("10.0.0.2", TestCertificates.LEAF));
        // No DNS names on the root: the common name is never consulted.
        assertFalse(verifier.matchesCertificate("root", TestCertificates.ROOT));
    }
}
