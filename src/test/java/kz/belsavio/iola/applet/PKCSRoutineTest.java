/*
 * Exercises key generation, certificate installation and key deletion in PKCS#12 files through the
 * applet shared by TestApplet. Each test works on its own file under the temp directory, so
 * entries from one test never land in another's file. Requests come back as PEM text. requestKey
 * strips the armour, checks the request's signature and returns its public key. Tests compare that
 * key with what open, reloading the file through the provider, finds under the alias getKeyId
 * reads from the request.
 */
package kz.belsavio.iola.applet;

import static kz.belsavio.iola.applet.TestApplet.APPLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kz.fentabex.iola.exception.AppletException;
import kz.iola.jce.PKCS10CertificationRequest;
import kz.iola.jce.provider.IolaProvider;
import kz.iola.util.encoders.Base64;

class PKCSRoutineTest {

    /**
     * Algorithm id as PKCSRoutine defines it, passed where a generator call takes an algorithm OID
     * string.
     */
    private static final String RSA = PKCSRoutine.RSA_OID;

    /**
     * Loads through the provider named PROVIDER_NAME rather than a JDK default, so entries the
     * applet wrote with it read back; the stream is closed even when load fails, for example on a
     * wrong password.
     */
    private static KeyStore open(String path, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12", IolaProvider.PROVIDER_NAME);
        try (FileInputStream in = new FileInputStream(path)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    private static PublicKey requestKey(String request) throws Exception {
        // The pattern removes the BEGIN and END marker lines' text, leaving the base64 body with
        // its line breaks for the decoder.
        String body = request.replaceAll("-----[A-Z ]+-----", "");
        PKCS10CertificationRequest pkcs10 = new PKCS10CertificationRequest(Base64.decode(body));
        // verify checks the request's signature with the public key it carries, so it only passes
        // if the applet signed with the matching private half.
        assertTrue(pkcs10.verify(IolaProvider.PROVIDER_NAME));
        return pkcs10.getPublicKey(IolaProvider.PROVIDER_NAME);
    }

    @Test
    void everyVariantMakesAKeyWhoseIdTheRequestCarries() throws Exception {
        // All six calls write into one file, so the alias count at the end shows that no call
        // replaced another's entry.
        String path = TestApplet.DIR.resolve("variants.p12").toString();
        // One call of each generator variant: the whole DN, the DN in two parts, or separate name
        // fields, each with either an algorithm OID or a numeric provider type; the Full variants
        // also accept empty field strings.
        String[] requests = {
            APPLET.genKeyAndGetPKCS10ByDN("CN=A B,C=KZ", 17, path, "secret", RSA, 1024),
            APPLET.genKeyAndGetPKCS10ByDNAndProvType("CN=A B,C=KZ", 17, path, "secret", 75, 0),
            APPLET.genKeyAndGetPKCS10ByRDN("CN=A B", "C=KZ", 17, path, "secret", PKCSRoutine.GOST_OID, 0),
            APPLET.genKeyAndGetPKCS10ByRDNAndProvType("CN=A B", "C=KZ", 17, path, "secret", 1, 1024),
            APPLET.genKeyAndGetPKCS10Full("A B", "C", "123456789012", "KZ", "", "", "", "", 17, path, "secret", RSA, 1024),
            APPLET.genKeyAndGetPKCS10FullAndProvType("A B", "", "", "KZ", "", "", "", "", 17, path, "secret", 75, 0)};
        KeyStore store = open(path, "secret");
        for (String request : requests) {
            // Checking the header first makes a null or error text fail here, with the text shown,
            // rather than inside getKeyId.
            assertTrue(request.startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----\n"), request);
            // The alias is recovered from the request text alone, and the store must hold a
            // private-key entry under it.
            String uid = APPLET.getKeyId(request);
            assertTrue(store.isKeyEntry(uid), uid);
            // Before any issued certificate is installed, the entry's certificate already carries
            // the request's public key; this is the placeholder the install test replaces.
            assertEquals(store.getCertificate(uid).getPublicKey(), requestKey(request));
        }
        assertEquals(6, Collections.list(store.aliases()).size());
    }

    @Test
    void unknownAlgorithmsAndStoresMakeNoKey() throws Exception {
        String path = TestApplet.DIR.resolve("none.p12").toString();
        // Provider type 5 is refused by throwing, with the bad value in the top message, while the
        // OID variant below reports its failures by returning null.
        AppletException e = assertThrows(AppletException.class,
                () -> APPLET.genKeyAndGetPKCS10ByRDNAndProvType("CN=A", "C=KZ", 17, path, "secret", 5, 1024));
        assertTrue(e.getTopMessage().contains("5"), e.getTopMessage());
        // An unrecognised OID string gives null rather than an exception.
        assertNull(APPLET.genKeyAndGetPKCS10ByDN("CN=A", 17, path, "secret", "1.2.3", 1024));
        // A storage code other than the 17 used elsewhere also gives null.
        assertNull(APPLET.genKeyAndGetPKCS10ByDN("CN=A", 16, path, "secret", RSA, 1024));
        // None of the three failed calls created the file.
        assertTrue(!new java.io.File(path).exists());
    }

    @Test
    void issuedCertificateReplacesThePlaceholderAndSigns() throws Exception {
        String path = TestApplet.DIR.resolve("issued.p12").toString();
        // Subject the test CA certifies; its SERIALNUMBER and O values are what extractPropDoc is
        // later expected to return.
        String subject = "CN=SIDOROV SIDOR,GIVENNAME=SIDOROVICH,SERIALNUMBER=IIN770101300456,C=KZ,ST=Astana,L=Astana,O=Firm,OU=BIN990101300789";
        String request = APPLET.genKeyAndGetPKCS10FullAndProvType("SIDOROV SIDOR", "SIDOROVICH", "770101300456", "KZ", "Astana", "Astana", "Firm", "990101300789", 17, path, "secret", 1, 1024);
        String uid = APPLET.getKeyId(request);
        KeyPair ca = TestApplet.keyPair(false);
        // Only the public half goes into the certificate, so the null private key in this pair is
        // never used.
        X509Certificate issued = TestApplet.certificate(subject, new KeyPair(requestKey(request), null), "CN=Test CA", ca.getPrivate());
        // Same subject and issuer but a different key, so install has to tell the two apart by
        // key, not by names.
        X509Certificate other = TestApplet.certificate(subject, TestApplet.keyPair(false), "CN=Test CA", ca.getPrivate());

        // A certificate whose key doesn't match the stored private key is refused with -1.
        assertEquals(-1, APPLET.installCertificate(uid, 17, path, "secret", TestApplet.block("CERTIFICATE", other.getEncoded())));
        // An alias with no key entry is refused as well; this call passes bare base64 with no PEM
        // armour, while the others pass a CERTIFICATE block.
        assertEquals(-1, APPLET.installCertificate("nokey", 17, path, "secret", new String(Base64.encode(issued.getEncoded()))));
        // 0 means installed, and reading the file back shows the issued certificate now stored
        // under the same alias.
        assertEquals(0, APPLET.installCertificate(uid, 17, path, "secret", TestApplet.block("CERTIFICATE", issued.getEncoded())));
        assertEquals(issued, open(path, "secret").getCertificate(uid));

        // The calls below take no password argument and use the one set here on the applet.
        APPLET.setPassword("secret");
        // Index 0 addresses the first key in the file, which holds only the one generated above.
        assertEquals("IIN770101300456", APPLET.extractPropDoc(17, path, 0, MainAppletConstants.PROP_IINNAME_STR));
        assertEquals("Firm", APPLET.extractPropDoc(17, path, 0, MainAppletConstants.PROP_COMPANYNAME_STR));
        // The signature comes back as base64 and must verify with the installed certificate, so
        // the applet signed with the key that certificate belongs to.
        String signature = APPLET.signPlainData("hello", 17, path);
        assertTrue(SignatureRoutine.getInstance().verifySignature("hello".getBytes("UTF-8"), Base64.decode(signature), issued));
        assertTrue(APPLET.verifyPkcs7("hello", APPLET.createPkcs7("hello", path, false, 17, 0)));
        // With true, the PKCS#7 carries a certificate equal to the one read from the key store.
        assertEquals(APPLET.getCertificateFromKeyStore(17, path, 0), APPLET.getCertificateFromPKCS7(APPLET.createPkcs7("hello", path, true, 17, 0), 0));
    }

    @Test
    void deleteKeyRemovesOnlyThatKey() throws Exception {
        String path = TestApplet.DIR.resolve("delete.p12").toString();
        // Two keys in one file, so deleting the first can be checked to leave the second alone.
        String first = APPLET.getKeyId(APPLET.genKeyAndGetPKCS10ByDN("CN=A", 17, path, "secret", RSA, 1024));
        String second = APPLET.getKeyId(APPLET.genKeyAndGetPKCS10ByDN("CN=B", 17, path, "secret", RSA, 1024));
        assertEquals(0, APPLET.deleteKey(first, 17, path, "secret"));
        // Deleting the same alias again gives -1, since no entry is left.
        assertEquals(-1, APPLET.deleteKey(first, 17, path, "secret"));
        assertEquals(Collections.singletonList(second), Collections.list(open(path, "secret").aliases()));
        // The file is still usable after a deletion: another key can be added to it.
        assertNotNull(APPLET.genKeyAndGetPKCS10ByDN("CN=C", 17, path, "secret", RSA, 1024));
        // A wrong password also gives -1 rather than an exception.
        assertEquals(-1, APPLET.deleteKey(second, 17, path, "wrong"));
    }
}
