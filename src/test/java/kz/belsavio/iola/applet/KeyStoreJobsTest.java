/*
 * Tests key store operations against two files made in setup. One is a PKCS#12 file created
 * through genKeyAndGetPKCS10ByDN with one RSA key and password "secret"; the other is a
 * USER_NCA.bin file with an RSA key at index 0 and a GOST key at index 1. Store type 17 is used
 * with the PKCS#12 files and 16 with the .bin file. The password test works on a copy and the
 * profile test restores user.home, so the shared files and settings stay as setup left them.
 */
package kz.belsavio.iola.applet;

import static kz.belsavio.iola.applet.TestApplet.APPLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.iola.jce.provider.IolaProvider;
import kz.iola.util.encoders.Base64;

class KeyStoreJobsTest {

    private static String p12;
    private static String tumarBin;

    @BeforeAll
    static void keys() throws Exception {
        p12 = TestApplet.DIR.resolve("user.p12").toString();
        // The DN includes an email and prefixed IIN and BIN values, which the property checks
        // below read back one by one.
        APPLET.genKeyAndGetPKCS10ByDN("CN=IVANOV IVAN,GIVENNAME=IVANOVICH,SERIALNUMBER=IIN123456789012,E=ivan@mail.kz,C=KZ,ST=Almaty region,L=Almaty,O=Company,OU=BIN120340005678",
                17, p12, "secret", PKCSRoutine.RSA_OID, 1024);
        // keyPair(false) is passed first and keyPair(true) second, giving the file's index 0 and
        // index 1.
        tumarBin = TestApplet.write("USER_NCA.bin", TestApplet.pem("CN=PETROV PETR,SERIALNUMBER=IIN880101300123,C=KZ",
                TestApplet.keyPair(false), TestApplet.keyPair(true)));
        // Calls below that take no password argument rely on this one.
        APPLET.setPassword("secret");
    }

    @Test
    void certificateFieldsAndDates() throws Exception {
        assertTrue(APPLET.getDNFromP12File(17, p12, 0).contains("CN=IVANOV IVAN"));
        // Dates are expected as dd.MM.yyyy HH:mm:ss, checked only by shape.
        assertTrue(APPLET.getNotBefore(17, p12, 0).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(APPLET.getNotAfter(16, tumarBin, 1).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(APPLET.getCertificateFromKeyStore(16, tumarBin, 1))));
        assertTrue(cert.getSubjectX500Principal().toString().contains("CN=PETROV PETR"));
        // Property numbers 1 to 9 map in this order to IIN, BIN, common name, given name,
        // organization, email, country, state and locality; IIN and BIN keep their prefixes here.
        String[] expected = {"IIN123456789012", "BIN120340005678", "IVANOV IVAN", "IVANOVICH", "Company", "ivan@mail.kz", "KZ", "Almaty region", "Almaty"};
        for (int prop = 1; prop <= 9; prop++) {
            assertEquals(expected[prop - 1], APPLET.extractPropDoc(17, p12, 0, prop), "property " + prop);
        }
        // The .bin subject has no OU, so its BIN property is null.
        assertNull(APPLET.extractPropDoc(16, tumarBin, 0, MainAppletConstants.PROP_BINNAME_STR));
        assertEquals("IIN880101300123", APPLET.extractPropDoc(16, tumarBin, 1, MainAppletConstants.PROP_IINNAME_STR));

        TestApplet.page();
        APPLET.loadPropDoc(17, p12, 0);
        // The page is expected to receive the IIN and BIN without prefixes and the common name
        // split into surname and first name, then store type, path and password.
        assertEquals("readDNsByApplet(\"123456789012\", \"IVANOV\", \"IVAN\", \"IVANOVICH\", \"ivan@mail.kz\", \"120340005678\", \"Company\", \"17\", \""
                + p12 + "\", \"secret\")", TestApplet.page().trim());
    }

    @Test
    void passwordIsCheckedAndChanged() throws Exception {
        // A copy keeps the password change away from the shared p12 file that other tests open
        // with "secret".
        Path copy = Files.copy(Path.of(p12), TestApplet.DIR.resolve("copy.p12"));
        assertTrue(APPLET.checkPassword(17, copy.toString(), "secret"));
        assertFalse(APPLET.checkPassword(17, copy.toString(), "wrong"));
        assertTrue(APPLET.changePassword(17, copy.toString(), "secret", "changed"));
        assertTrue(APPLET.checkPassword(17, copy.toString(), "changed"));
        assertFalse(APPLET.checkPassword(17, copy.toString(), "secret"));
    }

    @Test
    void dataAndFilesAreSignedAndVerified() throws Exception {
        String data = new String(Base64.encode("данные".getBytes("UTF-8")));
        // Both keys of the .bin file must verify their own signature and reject it for other data.
        for (int index = 0; index < 2; index++) {
            String signature = APPLET.signBase64Data(data, 16, tumarBin, index);
            assertTrue(APPLET.verifyBase64Data(data, signature, 16, tumarBin, index));
            assertFalse(APPLET.verifyBase64Data(new String(Base64.encode("other".getBytes())), signature, 16, tumarBin, index));
        }
        String signature = APPLET.signBase64Data(data, 17, p12);
        assertTrue(APPLET.verifyBase64Data(data, signature, 17, p12));
        // Equality requires both calls to sign the same UTF-8 bytes with a deterministic RSA
        // scheme.
        assertEquals(signature, APPLET.signPlainData("данные", 17, p12));

        // The text is 34 characters repeated 20 times, 680 bytes, larger than the 128 bytes of the
        // 1024-bit key.
        String file = TestApplet.write("document.txt", "a document longer than an RSA key ".repeat(20));
        String fileSignature = APPLET.signFile(file, 17, p12);
        assertTrue(APPLET.verifyFile(file, fileSignature, 17, p12));
        assertTrue(APPLET.verifyFile(file, APPLET.signFile(file, 16, tumarBin, 1), 16, tumarBin, 1));
        // Rewriting the file after signing must make the earlier signature fail.
        TestApplet.write("document.txt", "changed");
        assertFalse(APPLET.verifyFile(file, fileSignature, 17, p12));
    }

    @Test
    void pkcs7WithGostKey() throws Exception {
        String attached = APPLET.createPkcs7("данные", tumarBin, true, 16, 1);
        // An attached signature carries its data, so null is passed as content; the detached one
        // needs the data supplied.
        assertTrue(APPLET.verifyPkcs7(null, attached));
        String detached = APPLET.createPkcs7("данные", tumarBin, false, 16, 1);
        assertTrue(APPLET.verifyPkcs7("данные", detached));
        assertFalse(APPLET.verifyPkcs7("other", detached));
        assertEquals(APPLET.getCertificateFromKeyStore(16, tumarBin, 1), APPLET.getCertificateFromPKCS7(detached, 0));
        // With only one certificate, index 1 must give an empty string or the text "null"; the
        // replace accepts both.
        assertEquals("", APPLET.getCertificateFromPKCS7(detached, 1).replace("null", ""));
    }

    @Test
    void pkcs12WithTheIssuerCertificateAfterTheKey() throws Exception {
        KeyPair issuer = TestApplet.keyPair(false);
        KeyPair user = TestApplet.keyPair(false);
        KeyStore store = KeyStore.getInstance("PKCS12", IolaProvider.PROVIDER_NAME);
        store.load(null, null);
        // The user's chain holds only its own certificate, issued by ISSUER; index 0 must still
        // resolve to this key entry.
        store.setKeyEntry("user", user.getPrivate(), "secret".toCharArray(),
                new Certificate[]{TestApplet.certificate("CN=USER,ST=Almaty region", user, "CN=ISSUER", issuer.getPrivate())});
        // "issuer" comes after "user" in the store's aliases
        store.setCertificateEntry("issuer", TestApplet.certificate("CN=ISSUER", issuer, "CN=ISSUER", issuer.getPrivate()));
        String path = TestApplet.DIR.resolve("with-issuer.p12").toString();
        try (OutputStream out = Files.newOutputStream(Path.of(path))) {
            store.store(out, "secret".toCharArray());
        }
        assertTrue(APPLET.verifyPkcs7("данные", APPLET.createPkcs7("данные", path, false, 17, 0)));
        String data = new String(Base64.encode("данные".getBytes("UTF-8")));
        assertTrue(APPLET.verifyBase64Data(data, APPLET.signPlainData("данные", 17, path), 17, path));
        // The state comes from the user certificate's subject.
        assertEquals("Almaty region", APPLET.extractPropDoc(17, path, 0, MainAppletConstants.PROP_STATENAME_STR));
    }

    @Test
    void tumarBinListAndProfile() throws Exception {
        String[] lines = APPLET.getTumarBinKeyPairListInfo(16, tumarBin).split("\n");
        // One line per key; the second starts with its index 1 and contains the subject.
        assertEquals(2, lines.length);
        assertTrue(lines[1].startsWith("1|") && lines[1].contains("CN=PETROV PETR"), lines[1]);
        // Asking for the list with the PKCS#12 store type on the .bin file gives null.
        assertNull(APPLET.getTumarBinKeyPairListInfo(17, tumarBin));

        String home = System.getProperty("user.home");
        Path profile = Files.createDirectories(TestApplet.DIR.resolve("home/TumarCSP"));
        Files.copy(Path.of(tumarBin), profile.resolve("USER_NCA.bin"));
        // user.home is redirected so the lookup finds TumarCSP/USER_NCA.bin under the test folder,
        // and it is restored in finally so later tests see the real value.
        System.setProperty("user.home", TestApplet.DIR.resolve("home").toString());
        try {
            assertEquals(profile.toString(), APPLET.getTumarBinProfileFolder());
            assertEquals(profile.resolve("USER_NCA.bin").toString(), APPLET.getTumarBinProfileFile());
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
