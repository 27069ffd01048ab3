/*
 * Stand-in for the crypto library's provider: it offers every service of BouncyCastle 1.46
 * (relocated to kz.iola) under the name "BC", with Signature "RSA" as SHA1withRSA, and a PKCS#12
 * key store that also reads GOST 34.10-2001 keys, which BouncyCastle 1.46 writes but can't read.
 */
package kz.iola.jce.provider;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JDKPKCS12KeyStore;

public class IolaProvider extends Provider {

    public static final String PROVIDER_NAME = "BC";

    public IolaProvider() {
        super(PROVIDER_NAME, 1.46, "IOLA security provider (stand-in on BouncyCastle 1.46)");
        BouncyCastleProvider services = new BouncyCastleProvider();
        putAll(services);
        put("Signature.RSA", services.get("Signature.SHA1WithRSAEncryption"));
        put("KeyStore.PKCS12", PKCS12KeyStore.class.getName());
    }

    public static class PKCS12KeyStore extends JDKPKCS12KeyStore.BCPKCS12KeyStore {

        /**
         * BouncyCastle's own unwrapping first; where it fails, as it does for a GOST 34.10-2001 key,
         * the key is decrypted again and made by the key factory of its algorithm's OID.
         */
        @Override
        protected PrivateKey unwrapKey(AlgorithmIdentifier algId, byte[] data, char[] password, boolean wrongPKCS12Zero) throws IOException {
            try {
                return super.unwrapKey(algId, data, password, wrongPKCS12Zero);
            } catch (IOException notUnwrapped) {
                try {
                    String algorithm = algId.getObjectId().getId();
                    PKCS12PBEParams pbeParams = new PKCS12PBEParams((ASN1Sequence) algId.getParameters());
                    SecretKey key = SecretKeyFactory.getInstance(algorithm, PROVIDER_NAME).generateSecret(new PBEKeySpec(password));
                    Cipher cipher = Cipher.getInstance(algorithm, PROVIDER_NAME);
                    cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(pbeParams.getIV(), pbeParams.getIterations().intValue()));
                    byte[] encoded = cipher.doFinal(data);
                    PrivateKeyInfo info = new PrivateKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(encoded));
                    return KeyFactory.getInstance(info.getAlgorithmId().getObjectId().getId(), PROVIDER_NAME).generatePrivate(new PKCS8EncodedKeySpec(encoded));
                } catch (Exception e) {
                    throw notUnwrapped;
                }
            }
        }
    }
}
