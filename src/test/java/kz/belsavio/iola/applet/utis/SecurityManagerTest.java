/*
 * Tests the digest helper of this package's SecurityManager, which shadows
 * java.lang.SecurityManager here, and the main programs of it and SystemInfo, whose output goes to
 * standard error. stderrOf captures that output and restores the stream afterwards.
 */
package kz.belsavio.iola.applet.utis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;

import kz.belsavio.iola.applet.SystemInfo;

class SecurityManagerTest {

    private static String stderrOf(Runnable program) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            program.run();
        } finally {
            // Restored in finally so later tests keep the real stream even if program throws.
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    void programsPrintDigestsAndSystem() {
        String[] digests = stderrOf(() -> {
            try {
                SecurityManager.main(new String[0]);
            } catch (NoSuchAlgorithmException e) {
                // Runnable can't throw the checked exception main declares, so it is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }).split("\\R");
        // The third line is a fixed upper-case hex digest, and the output has exactly four lines.
        assertEquals("084E0343A0486FF05530DF6C705C8BB4", digests[2]);
        assertEquals(4, digests.length);
        String system = stderrOf(() -> SystemInfo.main(new String[0]));
        // Four boolean lines, the first three expected false and the last true only when os.arch
        // is amd64; carriage returns are dropped so either line ending passes.
        assertEquals("false\nfalse\nfalse\n" + System.getProperty("os.arch").equals("amd64") + "\n", system.replace("\r", ""));
    }

    @Test
    void digestsOfTextAndBytesAgree() throws Exception {
        SecurityManager digests = new SecurityManager();
        // Upper-case hex of the SHA-1 digest of "abc".
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", digests.messageDigest("abc", "SHA-1"));
        // The String and byte[] overloads agree for ASCII text.
        assertEquals(digests.messageDigest("abc", "SHA-1"), digests.messageDigest("abc".getBytes(), "SHA-1"));
        assertArrayEquals(digests.digest("abc", "MD5"), digests.digest("abc".getBytes(), "MD5"));
        // An MD5 digest is 16 bytes.
        assertEquals(16, digests.digest("abc", "MD5").length);
        // An unknown algorithm name surfaces as the JCA exception.
        assertThrows(NoSuchAlgorithmException.class, () -> digests.messageDigest("abc", "NOSUCH"));
    }
}
