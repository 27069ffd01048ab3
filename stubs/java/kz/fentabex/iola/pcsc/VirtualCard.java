/*
 * Stand-in for a smart card of the card SDK: a virtual card is the file "<reader name>.pem" in the
 * folder that the system property virtualcard.dir names (default: ./virtualcards). Its line
 * PIN=<pin> holds the PIN, then come its key pairs as in a TumarBin file (CERTIFICATE then PRIVATE
 * KEY blocks). The PIN "guest" opens it for reading only; a wrong PIN costs one of 3 tries.
 */
package kz.fentabex.iola.pcsc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.fentabex.iola.exception.IOLACardException;
import kz.iola.jce.provider.TumarBinStore;

abstract class VirtualCard<E extends IOLACardException> {

    static final String GUEST_PIN = "guest";
    private static final int MAX_TRIES = 3;
    private static final Map<String, Integer> triesLeft = new HashMap<String, Integer>();

    private final String readerName;
    private final boolean guest;
    private final TumarBinStore keys;
    final int pairs;

    VirtualCard(String readerName, String pin) throws E {
        this.readerName = readerName;
        String text;
        try {
            text = new String(Files.readAllBytes(new File(folder(), readerName + ".pem").toPath()), StandardCharsets.US_ASCII);
            keys = new TumarBinStore(text.replaceFirst("(?m)^PIN=.*\\R", "").getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw error("READCARD", "connect", e.toString());
        }
        pairs = keys.getKeyPairIdList().split("\n").length;
        guest = GUEST_PIN.equals(pin);
        if (!guest) {
            Matcher cardPin = Pattern.compile("(?m)^PIN=(.*)$").matcher(text);
            int tries = tries();
            if (!cardPin.find() || !cardPin.group(1).trim().equals(pin)) {
                tries = Math.max(0, tries - 1);
                triesLeft.put(readerName, tries);
                throw error(IOLACardException.ICCodes.VERIFYPIN.name(), "verifyPin", String.valueOf(tries));
            }
            triesLeft.put(readerName, MAX_TRIES);
        }
    }

    static File folder() {
        return new File(System.getProperty("virtualcard.dir", "virtualcards"));
    }

    private int tries() {
        Integer tries = triesLeft.get(readerName);
        return tries == null ? MAX_TRIES : tries;
    }

    abstract E error(String code, String method, String message);

    X509Certificate certificate(int index) {
        return keys.getX509Certificate(index);
    }

    /**
     * The key of pair index; under the PIN "guest" it is refused as a wrong PIN is.
     */
    PrivateKey privateKey(int index) throws E {
        if (guest) {
            throw error(IOLACardException.ICCodes.VERIFYPIN.name(), "sign", String.valueOf(tries()));
        }
        return keys.getPrivateKey(index);
    }

    /**
     * The index of the first key pair whose key is GOST (gost true) or RSA.
     */
    int pairIndex(boolean gost) throws E {
        for (int i = 0; i < pairs; i++) {
            if (isGost(i) == gost) {
                return i;
            }
        }
        throw error("NOKEY", "findKey", gost ? "GOST" : "RSA");
    }

    boolean isGost(int index) {
        return keys.getPrivateKey(index).getAlgorithm().startsWith("ECGOST");
    }

    public void disconnect() {
    }
}
