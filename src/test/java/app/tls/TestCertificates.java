/*
 * Parses fixed Base64 DER strings into X509Certificate constants once, when the class loads, for
 * the TLS tests. The leaf is issued by the intermediate and the intermediate by the root, so chain
 * building and host name checks run on signed certificates.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/** A small chain made once with openssl (EC P-256): root (CA) signs int (CA) signs leaf. */
final class TestCertificates {
    /**
     * The root serves as the trust anchor in the chain cleaner tests and, in the host name test,
     * as a certificate that must match nothing.
     */
    static final X509Certificate ROOT = parse(
            "MIIBdTCCARugAwIBAgIUaVauEU517pFjJEs75XXDgM7XfKYwCgYIKoZIzj0EAwIwDzENMAsGA1UE"
            + "AwwEcm9vdDAgFw0yNjEyMTYxOTI2MDZaGA8yMTI2MTEyMjE5MjYwNlowDzENMAsGA1UEAwwEcm9v"
            + "dDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABObfCm/BPFZHvXDyDstNVz03IFNoBm1+lHIkUHmf"
            + "1EwNLJz2f5OKAL+ElDSwsHL0LoQGzBTfk0HPBPGWYd+N3pujUzBRMB0GA1UdDgQWBBSX+erYFgLC"
            + "IoLc2pxiSASSOosPFDAfBgNVHSMEGDAWgBSX+erYFgLCIoLc2pxiSASSOosPFDAPBgNVHRMBAf8E"
            + "BTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQCOBYywL9oVAPTwk8Yvou5RTYaxjF5kGnGrSmNrrlXz"
            + "fQIgfYv1G1Ohpo7+Kxi7qFPIPbuJ/tO8TXkDr4YRBmpjgCM=");
    /**
     * The intermediate sits between leaf and root; one chain case trusts it on its own so that the
     * chain ends early.
     */
    static final X509Certificate INTERMEDIATE = parse(
            "MIIBdDCCARqgAwIBAgIUVGXb/oNkoMQ0CbZJ5pQxAPNhkyQwCgYIKoZIzj0EAwIwDzENMAsGA1UE"
            + "AwwEcm9vdDAgFw0yNjEyMTYxOTI2MDZaGA8yMTI2MTEyMjE5MjYwNlowDjEMMAoGA1UEAwwDaW50"
            + "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE/3Q82/irv3gEseaHFAwJW5+/2NJlF6RPtM6A6HHm"
            + "MJ/qLhBfFPwonC5Dxe9S6O0RAqkqyS28dp95OwE/yLtrE6NTMFEwDwYDVR0TAQH/BAUwAwEB/zAd"
            + "BgNVHQ4EFgQUAF3MlvdxbN215TO/voIcfyEpLd8wHwYDVR0jBBgwFoAUl/nq2BYCwiKC3NqcYkgE"
            + "kjqLDxQwCgYIKoZIzj0EAwIDSAAwRQIhAJMeFI1x6DfAdt79HZ3bKB04Md8PyLA0YQ6oaySSi4Gd"
            + "AiBmIgD428oObICA3YPpQvRa2PdaG6eo2xorf8YnEzQLgw==");
    /** Subject alternative names: DNS *.example.com and IP 10.0.0.1. */
    static final X509Certificate LEAF = parse(
            "MIIBgzCCASmgAwIBAgIUWb+IhII1xG53VNPYmdO8rh1rsfAwCgYIKoZIzj0EAwIwDjEMMAoGA1UE"
            + "AwwDaW50MCAXDTI2MTIxNjE5MjYwNloYDzIxMjYxMTIyMTkyNjA2WjAPMQ0wCwYDVQQDDARsZWFm"
            + "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEcPS7H2fQUnPL91Rsp/kfYDrooFe8O2fwSHo2W3M+"
            + "4CPBIUlhD8nQkESlsuO0mxnWPbC5Ker/CzJF2Oz64S0wZaNiMGAwHgYDVR0RBBcwFYINKi5leGFt"
            + "cGxlLmNvbYcECgAAATAdBgNVHQ4EFgQUDF13ynoqFygmnVjAs3ITaxitEa0wHwYDVR0jBBgwFoAU"
            + "AF3MlvdxbN215TO/voIcfyEpLd8wCgYIKoZIzj0EAwIDSAAwRQIhANrg+c8hISL9bFJv8X5yRKum"
            + "t0n6jzQeeUbrqU3LUdTuAiAr1Z/sSEnmB+0pkIBhd8PdC0kqtJjjvW8BUP2PepU2BQ==");

    /**
     * Any decoding or parsing failure becomes IllegalStateException. Thrown from the static
     * initializers, it stops the class from loading, so every test that uses these constants fails
     * at once.
     */
    static X509Certificate parse(String base64) {
        try {
            // The cast holds because the X.509 factory yields X509Certificate instances.
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
