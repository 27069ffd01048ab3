/*
 * Stand-in for the card SDK's Kaztoken, on a virtual card (see VirtualCard): its key ids count
 * the key pairs from 0.
 */
package kz.fentabex.iola.pcsc;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kz.fentabex.iola.exception.KaztokenException;
import kz.belsavio.iola.applet.SignatureRoutine;

public class Kaztoken extends VirtualCard<KaztokenException> {

    public Kaztoken(String readerName, String pin) throws KaztokenException {
        super(readerName, pin);
    }

    @Override
    KaztokenException error(String code, String method, String message) {
        return new KaztokenException(code, "Kaztoken", method, message, null);
    }

    /**
     * "GOST" and "RSA", each with the ids of its key pairs.
     */
    public Map<String, Set<Byte>> getKeyIds() {
        Map<String, Set<Byte>> ids = new HashMap<String, Set<Byte>>();
        ids.put("GOST", new TreeSet<Byte>());
        ids.put("RSA", new TreeSet<Byte>());
        for (byte id = 0; id < pairs; id++) {
            ids.get(isGost(id) ? "GOST" : "RSA").add(id);
        }
        return ids;
    }

    public byte[] getCertificate(Byte keyId) throws GeneralSecurityException {
        return certificate(keyId).getEncoded();
    }

    public byte[] sign(byte[] data, byte keyId) throws KaztokenException, GeneralSecurityException {
        return SignatureRoutine.getInstance().signData(data, privateKey(keyId));
    }

    public byte[] signRSA(byte[] data, byte keyId) throws KaztokenException, GeneralSecurityException {
        return SignatureRoutine.getInstance().signData(data, privateKey(keyId));
    }
}
