/*
 * Stand-in for the TumarBin key file reader. The real TumarBin format is the vendor's and can't be
 * had here: this reads a PEM text file that holds, for each key pair, a CERTIFICATE block followed
 * by its PRIVATE KEY (PKCS#8) block. Key pairs are indexed from 0 in file order.
 */
package kz.iola.jce.provider;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.openssl.PEMReader;

public class TumarBinStore {

    private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
    private final List<PrivateKey> privateKeys = new ArrayList<PrivateKey>();

    public TumarBinStore(byte[] data) throws IOException {
        PEMReader reader = new PEMReader(new InputStreamReader(new ByteArrayInputStream(data), "US-ASCII"));
        try {
            for (Object entry = reader.readObject(); entry != null; entry = reader.readObject()) {
                if (entry instanceof X509Certificate) {
                    certificates.add((X509Certificate) entry);
                } else if (entry instanceof PrivateKey && privateKeys.size() < certificates.size()) {
                    privateKeys.add((PrivateKey) entry);
                } else {
                    throw new IOException("TumarBin: a private key must follow each certificate");
                }
            }
        } finally {
            reader.close();
        }
        if (certificates.isEmpty() || privateKeys.size() != certificates.size()) {
            throw new IOException("TumarBin: no complete key pair in the file");
        }
    }

    public X509Certificate getX509Certificate(int index) {
        return certificates.get(index);
    }

    public PrivateKey getPrivateKey(int index) {
        return privateKeys.get(index);
    }

    /**
     * One line a key pair: its index and its certificate's subject.
     */
    public String getKeyPairIdList() {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < certificates.size(); i++) {
            list.append(i).append('|').append(certificates.get(i).getSubjectDN()).append('\n');
        }
        return list.toString();
    }
}
