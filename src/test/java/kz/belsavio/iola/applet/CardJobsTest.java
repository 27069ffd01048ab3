/*
 * Tests listing, reading, signing and PIN handling on card readers whose contents come from PEM
 * files written into TestApplet.CARDS. The setup gives three readers one GOST and one RSA key
 * under a shared subject, and a fourth reader only a PIN line. Tests call the shared APPLET and
 * check each signature with the matching public key.
 */
package kz.belsavio.iola.applet;

import static kz.belsavio.iola.applet.TestApplet.APPLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.security.KeyPair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.iola.util.encoders.Base64;

class CardJobsTest {

    /**
     * SERIALNUMBER holds the IIN with an "IIN" prefix, which getIINFromIDCard is expected to
     * strip.
     */
    private static final String SUBJECT = "CN=KARTA KARTOVNA,SERIALNUMBER=IIN900101400321,C=KZ";
    private static KeyPair gost;
    private static KeyPair rsa;

    @BeforeAll
    static void cards() throws Exception {
        gost = TestApplet.keyPair(true);
        rsa = TestApplet.keyPair(false);
        for (String reader : new String[]{"ID Reader 0", "ID Reader 1", "DigiFlow LLP. KAZTOKEN 0"}) {
            // Each file is the PIN line followed by the GOST key and then the RSA key, the order
            // the key listings are expected to follow.
            Files.writeString(TestApplet.CARDS.resolve(reader + ".pem"), "PIN=1234\n" + TestApplet.pem(SUBJECT, gost, rsa));
        }
        // This reader has a PIN but no keys or certificate, so it yields no IIN.
        Files.writeString(TestApplet.CARDS.resolve("Other Reader.pem"), "PIN=1234\n");
    }

    private static boolean verifies(String data, String signature, KeyPair pair) throws Exception {
        // The Base64 signature is decoded and checked over the UTF-8 bytes of the data with the
        // given pair's public key.
        return SignatureRoutine.getInstance().verifySignature(data.getBytes("UTF-8"), Base64.decode(signature), pair.getPublic());
    }

    @Test
    void readersAreListedByCardType() {
        // Reader order is not fixed, so multi-name lists are compared after sorting; type 4
        // includes the keyless reader, type 6 does not.
        assertEquals("ID Reader 0|ID Reader 1|Other Reader", sorted(APPLET.getSlotList(4)));
        assertEquals("ID Reader 0|ID Reader 1", sorted(APPLET.getSlotList(6)));
        assertEquals("DigiFlow LLP. KAZTOKEN 0", APPLET.getSlotList(7));
        assertEquals("900101400321", APPLET.getIINFromIDCard("ID Reader 0"));
        assertNull(APPLET.getIINFromIDCard("Other Reader"));
    }

    private static String sorted(String slots) {
        // The bar is a regex metacharacter, hence the escape.
        String[] names = slots.split("\\|");
        java.util.Arrays.sort(names);
        return String.join("|", names);
    }

    @Test
    void idCardSignsWithItsKeys() throws Exception {
        String[] keys = APPLET.getKZIDCardKeys("ID Reader 0", "1234").split("\n");
        assertTrue(keys[0].startsWith("GOST|") && keys[1].startsWith("RSA|") && keys[1].contains("CN=KARTA KARTOVNA"), keys[1]);
        assertTrue(verifies("данные", APPLET.signKZIDCard("ID Reader 0", "1234", "данные", "GOST"), gost));
        assertTrue(verifies("данные", APPLET.signKZIDCard("ID Reader 0", "1234", "данные", "RSA"), rsa));
        String xml = APPLET.signXmlKZIDCard("ID Reader 0", "1234", "<doc>данные</doc>", "GOST");
        assertTrue(xml.contains("gostr34102001") && APPLET.verifyXml(xml, "UTF-8"), xml);
    }

    @Test
    void wrongPinsCountDownAndGuestMayOnlyRead() throws Exception {
        // Only this test uses ID Reader 1, so other tests cannot shift its counter. Two wrong PINs
        // leave 2 and then 1 tries, and the guest PIN is refused without using a try. Reading the
        // IIN needs no PIN, and a correct PIN resets the count, so the next miss again leaves 2.
        assertTrue(assertThrows(Exception.class, () -> APPLET.signKZIDCard("ID Reader 1", "0000", "x", "RSA")).getMessage().endsWith("попыток 2"));
        assertTrue(assertThrows(Exception.class, () -> APPLET.getKZIDCardKeys("ID Reader 1", "0000")).getMessage().endsWith("попыток 1"));
        assertTrue(assertThrows(Exception.class, () -> APPLET.signKZIDCard("ID Reader 1", "guest", "x", "RSA")).getMessage().endsWith("попыток 1"));
        assertEquals("900101400321", APPLET.getIINFromIDCard("ID Reader 1"));
        APPLET.signKZIDCard("ID Reader 1", "1234", "x", "RSA");
        assertTrue(assertThrows(Exception.class, () -> APPLET.signXmlKZIDCard("ID Reader 1", "0000", "<a/>", "RSA")).getMessage().endsWith("попыток 2"));
        // The token keeps its own counter, unaffected by the misses on ID Reader 1.
        assertTrue(assertThrows(Exception.class, () -> APPLET.getKazTokenKeys("DigiFlow LLP. KAZTOKEN 0", "0000")).getMessage().endsWith("попыток 2"));
    }

    @Test
    void kaztokenSignsWithTheChosenKey() throws Exception {
        String[] keys = APPLET.getKazTokenKeys("DigiFlow LLP. KAZTOKEN 0", "1234").split("\n");
        // Each token key line ends with its index, which signKazToken and signXmlKazToken take as
        // the key choice.
        assertTrue(keys[0].startsWith("GOST|") && keys[0].endsWith("|0") && keys[1].startsWith("RSA|") && keys[1].endsWith("|1"), keys[1]);
        assertTrue(verifies("данные", MainApplet.signKazToken("DigiFlow LLP. KAZTOKEN 0", "1234", "данные", "GOST", "0"), gost));
        assertTrue(verifies("данные", MainApplet.signKazToken("DigiFlow LLP. KAZTOKEN 0", "1234", "данные", "RSA", "1"), rsa));
        String xml = APPLET.signXmlKazToken("DigiFlow LLP. KAZTOKEN 0", "1234", "<doc/>", "RSA", "1");
        // An RSA key puts the rsa-sha1 signature URI into the XML.
        assertTrue(xml.contains("rsa-sha1") && APPLET.verifyXml(xml, "UTF-8"), xml);
    }
}
