/*
 * Starts one applet in the static initializer and shares it, the temp directory and helpers with
 * every test class in the package. Standard output is copied into a buffer so page() can return
 * what the applet sent the page since the last read. The other helpers make RSA or GOST key pairs,
 * certificates signed by a given key, PEM blocks and files under DIR for the key-file and signing
 * tests.
 */
package kz.belsavio.iola.applet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;

import host.AppletHost;
import kz.iola.asn1.x509.X509Name;
import kz.iola.jce.provider.IolaProvider;
import kz.iola.util.encoders.Base64;
import kz.iola.x509.X509V1CertificateGenerator;

/**
 * One applet for all tests, started by the host as the page's plug-in starts it. What the applet
 * hands the page (JSObject calls, showDocument) is read from standard output.
 */
final class TestApplet {

    /**
     * Fresh temp directory per run; all tests write here, so their file names must differ.
     */
    static final Path DIR;
    static final Path CARDS;
    static final MainApplet APPLET;
    /** What the page got while the applet started. */
    static final String STARTED;
    private static final ByteArrayOutputStream PAGE = new ByteArrayOutputStream();

    static {
        try {
            DIR = Files.createTempDirectory("applet");
            CARDS = Files.createDirectory(DIR.resolve("cards"));
            // Set before the applet is started, since start-up code may read it.
            System.setProperty("virtualcard.dir", CARDS.toString());
            final PrintStream console = System.out;
            // Every byte still reaches the real console and is also copied to PAGE; locking on
            // PAGE, as page() does, keeps a read-and-reset from interleaving with writes from
            // other threads.
            System.setOut(new PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    console.write(b);
                    synchronized (PAGE) {
                        PAGE.write(b);
                    }
                }
            }, true, "UTF-8"));
            // The host starts the applet with no parameters.
            APPLET = (MainApplet) new AppletHost(Collections.<String, String>emptyMap()).start(MainApplet.class.getName());
            // Drains start-up output into STARTED, so the first test's page() call begins empty.
            STARTED = page();
        } catch (Exception e) {
            // A failure here makes the class unusable and fails every test that touches it.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestApplet() {
    }

    /**
     * What the applet has printed for the page since the last call.
     */
    static String page() {
        synchronized (PAGE) {
            // Decoded as UTF-8, the encoding the PrintStream writes, then cleared so each call
            // returns only new text.
            String text = new String(PAGE.toByteArray(), StandardCharsets.UTF_8);
            PAGE.reset();
            return text;
        }
    }

    static KeyPair keyPair(boolean gost) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(gost ? "ECGOST3410" : "RSA", IolaProvider.PROVIDER_NAME);
        if (gost) {
            // GOST pairs use a named parameter set; RSA pairs are 1024 bits.
            generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        } else {
            generator.initialize(1024);
        }
        return generator.generateKeyPair();
    }

    /**
     * A certificate of subject for key pair subjectKeys, signed by issuerKey.
     */
    static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey) throws Exception {
        X509V1CertificateGenerator generator = new X509V1CertificateGenerator();
        // nanoTime gives distinct serials to certificates made in one run.
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(new X509Name(issuer));
        generator.setSubjectDN(new X509Name(subject));
        // Valid from a minute ago to a day ahead, so a small clock difference can't make a fresh
        // certificate not yet valid.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        generator.setPublicKey(subjectKeys.getPublic());
        // The signature algorithm follows the issuer key's algorithm name: GOST keys sign with
        // GOST3411withECGOST3410, all others with SHA1withRSA.
        generator.setSignatureAlgorithm(issuerKey.getAlgorithm().startsWith("ECGOST") ? "GOST3411withECGOST3410" : "SHA1withRSA");
        return generator.generate(issuerKey, IolaProvider.PROVIDER_NAME);
    }

    /**
     * Key pairs as a TumarBin file (and a virtual card) holds them.
     */
    static String pem(String subject, KeyPair... pairs) throws Exception {
        StringBuilder text = new StringBuilder();
        for (KeyPair pair : pairs) {
            // Each pair is self-signed under subject, and its certificate block comes before its
            // PKCS#8 private key block.
            text.append(block("CERTIFICATE", certificate(subject, pair, subject, pair.getPrivate()).getEncoded()));
            text.append(block("PRIVATE KEY", pair.getPrivate().getEncoded()));
        }
        return text.toString();
    }

    static String block(String type, byte[] der) throws UnsupportedEncodingException {
        // Base64 output is ASCII, so US-ASCII decodes it exactly; the body stays on one line.
        return "-----BEGIN " + type + "-----\n" + new String(Base64.encode(der), "US-ASCII") + "\n-----END " + type + "-----\n";
    }

    static String write(String name, String text) throws IOException {
        // Returns the written path as a string, ready to pass to applet calls.
        return Files.write(DIR.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
