/*
 * Checks XML signing and verification through the applet with three key sources: an RSA PKCS#12
 * file, a GOST PKCS#12 file, and a PEM key file holding one RSA and one GOST pair. The keys are
 * made once before all tests, and the applet password is set for signing calls that take none.
 * Each signed result must verify and must stop verifying after one text change.
 */
package kz.belsavio.iola.applet;

import static kz.belsavio.iola.applet.TestApplet.APPLET;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XMLRoutineTest {

    private static String rsaP12;
    private static String gostP12;
    private static String tumarBin;

    @BeforeAll
    static void keys() throws Exception {
        rsaP12 = TestApplet.DIR.resolve("xml-rsa.p12").toString();
        gostP12 = TestApplet.DIR.resolve("xml-gost.p12").toString();
        APPLET.genKeyAndGetPKCS10ByDN("CN=XML RSA", 17, rsaP12, "secret", PKCSRoutine.RSA_OID, 1024);
        APPLET.genKeyAndGetPKCS10ByDN("CN=XML GOST", 17, gostP12, "secret", PKCSRoutine.GOST_OID, 0);
        // Index 0 in this file is the RSA pair and index 1 the GOST pair, in the order pem writes
        // them.
        tumarBin = TestApplet.write("xml.bin", TestApplet.pem("CN=XML BIN", TestApplet.keyPair(false), TestApplet.keyPair(true)));
        APPLET.setPassword("secret");
    }

    @Test
    void signedDocumentsVerifyUntilChanged() {
        // Cyrillic text in a windows-1251 declaration, so the encoding argument decides the bytes
        // that are signed.
        String xml = "<?xml version=\"1.0\" encoding=\"windows-1251\"?><doc><text>привет</text></doc>";
        String[] signed = {
            APPLET.signXml(xml, 17, rsaP12, "windows-1251"),
            APPLET.signXml(xml, 17, gostP12, "windows-1251"),
            APPLET.signXml(xml, 16, 0, tumarBin, "windows-1251"),
            APPLET.signXml(xml, 16, 1, tumarBin, "windows-1251")};
        for (String document : signed) {
            // The signature element is placed after the existing content.
            assertTrue(document.contains("<text>привет</text><ds:Signature"), document);
            assertTrue(APPLET.verifyXml(document, "windows-1251"));
            assertFalse(APPLET.verifyXml(document.replace("привет", "пока"), "windows-1251"));
        }
        // The GOST signature names the GOST signature method URI.
        assertTrue(signed[1].contains("xmldsig-more#gostr34102001-gostr3411"));
        // An unsigned document doesn't verify.
        assertFalse(APPLET.verifyXml(xml, "windows-1251"));
    }

    @Test
    void signedFilesVerifyUntilChanged() throws Exception {
        String in = TestApplet.write("in.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc>данные</doc>");
        String out = TestApplet.DIR.resolve("out.xml").toString();
        // Key index 1, the GOST pair; the signed result goes to a separate file.
        assertTrue(APPLET.signXmlFile(in, out, 16, tumarBin, 1));
        assertTrue(APPLET.verifyXmlFile(out));
        assertFalse(APPLET.verifyXmlFile(in));
        // The text is changed on disk after signing, which must break verification.
        Files.writeString(Path.of(out), Files.readString(Path.of(out)).replace("данные", "другие"));
        assertFalse(APPLET.verifyXmlFile(out));
    }
}
