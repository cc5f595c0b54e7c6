/*
 * Runs BasicCertificateChainCleaner over OkHttp BasicTrustRootIndex instances that hold different
 * trust anchors. A shuffled chain comes back leaf first up to the trusted root. A trusted
 * intermediate ends the chain when nothing further is presented. An empty index makes clean throw
 * SSLPeerUnverifiedException.
 */
package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.internal.tls.BasicTrustRootIndex;

import org.junit.Test;

public class BasicCertificateChainCleanerTest {
    @Test
    public void chainIsRebuiltUpToATrustedCertificate() throws Exception {
        Certificate root = TestCertificates.ROOT, intermediate = TestCertificates.INTERMEDIATE, leaf = TestCertificates.LEAF;
        // The presented order does not matter; the trusted root ends the chain.
        BasicCertificateChainCleaner cleaner = new BasicCertificateChainCleaner(new BasicTrustRootIndex(TestCertificates.ROOT));
        assertEquals(Arrays.asList(leaf, intermediate, root), cleaner.clean(Arrays.asList(leaf, root, intermediate), "api.example.com"));
        // A trusted intermediate is enough when no further issuer is presented.
        List<Certificate> toIntermediate = new BasicCertificateChainCleaner(new BasicTrustRootIndex(TestCertificates.INTERMEDIATE))
                .clean(Arrays.asList(leaf), "api.example.com");
        // The intermediate appears though only the leaf was passed in, because the trust index
        // supplies the trusted issuer.
        assertEquals(Arrays.asList(leaf, intermediate), toIntermediate);
        try {
            // With an empty index, even a complete chain cannot reach a trusted certificate.
            new BasicCertificateChainCleaner(new BasicTrustRootIndex()).clean(Arrays.asList(leaf, intermediate, root), "api.example.com");
            fail();
        } catch (SSLPeerUnverifiedException expected) {
        }
    }
}
