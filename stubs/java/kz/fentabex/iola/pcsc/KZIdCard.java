/*
 * Stand-in for the card SDK's Kazakhstan ID card, on a virtual card (see VirtualCard): its first
 * GOST key pair and its first RSA key pair.
 */
package kz.fentabex.iola.pcsc;

import java.security.GeneralSecurityException;

import kz.fentabex.iola.exception.KZIDCardException;
import kz.belsavio.iola.applet.SignatureRoutine;
import kz.iola.asn1.x509.X509Name;
import kz.iola.jce.PrincipalUtil;

public class KZIdCard extends VirtualCard<KZIDCardException> {

    public KZIdCard(String readerName, String pin) throws KZIDCardException {
        super(readerName, pin);
    }

    @Override
    KZIDCardException error(String code, String method, String message) {
        return new KZIDCardException(code, "KZIdCard", method, message, null);
    }

    /**
     * The first certificate's SERIALNUMBER less its "IIN" prefix.
     */
    public String getIIN() throws KZIDCardException {
        try {
            String serialNumber = (String) PrincipalUtil.getSubjectX509Principal(certificate(0)).getValues(X509Name.SERIALNUMBER).get(0);
            return serialNumber.replaceFirst("^IIN", "");
        } catch (Exception e) {
            throw error("READCARD", "getIIN", e.toString());
        }
    }

    public byte[] getCertificate(boolean gost) throws KZIDCardException, GeneralSecurityException {
        return certificate(pairIndex(gost)).getEncoded();
    }

    public byte[] sign(byte[] data) throws KZIDCardException, GeneralSecurityException {
        return SignatureRoutine.getInstance().signData(data, privateKey(pairIndex(true)));
    }

    public byte[] signRSA(byte[] data) throws KZIDCardException, GeneralSecurityException {
        return SignatureRoutine.getInstance().signData(data, privateKey(pairIndex(false)));
    }
}
