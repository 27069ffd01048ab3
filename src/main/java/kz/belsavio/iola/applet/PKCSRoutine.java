/*
 * Creates key pairs inside a PKCS#12 key store file and returns a PEM PKCS#10 request for each.
 * Later, it can swap the stored self-signed certificate for the issued one, or delete the key.
 * Every public overload funnels into generate after building the subject, either from a DN string
 * or, through buildName, from separate fields; getAlgOid maps a provider type to a key OID.
 * generate, installCertificate and deleteKey each open the store with openStore, change it in
 * memory and persist it with writeStore, all inside a privileged action. The key's alias is a
 * SHA-1 digest of its public key, and the same value becomes the request's SubjectKeyIdentifier.
 */
package kz.belsavio.iola.applet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import kz.iola.asn1.DEROctetString;
import kz.iola.asn1.DERSet;
import kz.iola.asn1.pkcs.Attribute;
import kz.iola.asn1.pkcs.PKCSObjectIdentifiers;
import kz.iola.asn1.x509.SubjectKeyIdentifier;
import kz.iola.asn1.x509.X509Extension;
import kz.iola.asn1.x509.X509Extensions;
import kz.iola.asn1.x509.X509Name;
import kz.iola.jce.PKCS10CertificationRequest;
import kz.iola.jce.provider.IolaProvider;
import kz.iola.util.encoders.Base64;
import kz.iola.x509.X509V1CertificateGenerator;
import kz.fentabex.iola.exception.AppletException;
import kz.fentabex.iola.exception.IOLACardException;
import kz.belsavio.iola.applet.utis.SecurityManager;

/**
 * генерация ключевых пар и запросов PKCS#10, установка выпущенных сертификатов
 */
public class PKCSRoutine {

	/**
	 * Created by the first getInstance call and returned by every later one; the applet passed on
	 * later calls is ignored.
	 */
	private static PKCSRoutine _instance = null;

	/**
	 * Applet handed to KeyStoreRoutine.getInstance when openStore loads an existing store file.
	 */
	private MainApplet _linkToMainApplet = null;

	// алгоритмы ключа
	public static final String RSA_OID = "1.2.840.113549.1.1.1";
	/**
	 * This and RSA_OID are the only key algorithm values generate accepts; each selects a key
	 * generator and a signature algorithm there.
	 */
	public static final String GOST_OID = "1.2.643.2.2.19";

	// типы криптопровайдера
	public static final int PROV_RSA_FULL = 1;
	/**
	 * getAlgOid turns PROV_RSA_FULL into RSA_OID and this value into GOST_OID.
	 */
	public static final int PROV_GOST = 75;

	private PKCSRoutine(MainApplet mainApplet) {
		_linkToMainApplet = mainApplet;
	}

	/**
	 * singleton метод
	 * @param mainApplet
	 * @return
	 */
	public static PKCSRoutine getInstance(MainApplet mainApplet) {
		if (_instance == null) {
			_instance = new PKCSRoutine(mainApplet);
		}
		return _instance;
	}

	public String genKeyAndGetPKCS10(String RDN, String dn, int storeType, String container, String password, int provType, int keyLen) throws PrivilegedActionException {
		// The two parts are joined with a comma, RDN first, so RDN "CN=A" and dn "C=KZ" give
		// "CN=A,C=KZ".
		return genKeyAndGetPKCS10(RDN + "," + dn, storeType, container, password, provType, keyLen);
	}

	public String genKeyAndGetPKCS10(String RDN, String dn, int storeType, String container, String password, String algOid, int keyLen) throws PrivilegedActionException {
		return genKeyAndGetPKCS10(RDN + "," + dn, storeType, container, password, algOid, keyLen);
	}

	public String genKeyAndGetPKCS10(String dn, int storeType, String container, String password, int provType, int keyLen) throws PrivilegedActionException {
		// An unknown provType does not fail here: getAlgOid returns text such as "provType 5", and
		// generate then throws "Unknown key algorithm: provType 5".
		return generate(new X509Name(dn), storeType, container, password, getAlgOid(provType), keyLen);
	}

	public String genKeyAndGetPKCS10(String dn, int storeType, String container, String password, String algOid, int keyLen) throws PrivilegedActionException {
		return generate(new X509Name(dn), storeType, container, password, algOid, keyLen);
	}

	public String genKeyAndGetPKCS10(String commonName, String middleName, String IIN, String country, String state, String locality, String organization, String BIN, int storeType, String container, String password, int provType, int keyLen) throws PrivilegedActionException {
		return generate(buildName(commonName, middleName, IIN, country, state, locality, organization, BIN), storeType, container, password, getAlgOid(provType), keyLen);
	}

	public String genKeyAndGetPKCS10(String commonName, String middleName, String IIN, String country, String state, String locality, String organization, String BIN, int storeType, String container, String password, String algOid, int keyLen) throws PrivilegedActionException {
		return generate(buildName(commonName, middleName, IIN, country, state, locality, organization, BIN), storeType, container, password, algOid, keyLen);
	}

	/**
	 * заменяет самоподписанный сертификат ключа uid выпущенным сертификатом
	 * @param cert сертификат в Base64 или PEM
	 * @return 0 - установлен, -1 - нет ключа uid или сертификат не от этого ключа
	 */
	public int installCertificate(final String uid, final int storeType, final String container, final String password, final String cert) throws IOLACardException, AppletException {
		// Failures inside the action arrive wrapped in PrivilegedActionException and are unwrapped
		// in the catch below.
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Integer>() {
				public Integer run() throws Exception {
					KeyStore store = openStore(storeType, container, password);
					// Only a key entry qualifies; a certificate-only entry under the same alias
					// also gives -1.
					if (!store.isKeyEntry(uid)) {
						return -1;
					}
					// Armour lines such as "-----BEGIN CERTIFICATE-----" are stripped so only the
					// Base64 body is decoded; plain Base64 input passes through unchanged.
					byte[] der = Base64.decode(cert.replaceAll("-----[A-Z ]+-----", ""));
					Certificate issued = CertificateFactory.getInstance("X.509", IolaProvider.PROVIDER_NAME).generateCertificate(new ByteArrayInputStream(der));
					// The issued certificate must carry the same public key as the stored
					// self-signed one, compared byte for byte in encoded form; otherwise the store
					// is left untouched.
					if (!Arrays.equals(issued.getPublicKey().getEncoded(), store.getCertificate(uid).getPublicKey().getEncoded())) {
						return -1;
					}
					// The private key is read back with the same password and stored again with a
					// one-element chain holding only the issued certificate.
					store.setKeyEntry(uid, store.getKey(uid, password.toCharArray()), password.toCharArray(), new Certificate[]{issued});
					writeStore(store, storeType, container, password);
					return 0;
				}
			});
		} catch (PrivilegedActionException pae) {
			// An AppletException from openStore or writeStore is rethrown as is; any other cause,
			// such as a decoding or provider error, is wrapped with its toString as the message.
			if (pae.getException() instanceof AppletException) {
				throw (AppletException) pae.getException();
			}
			throw new AppletException(pae.getException().toString());
		}
	}

	/**
	 * удаляет ключ uid из хранилища
	 * @return 0 - удален, -1 - нет такого ключа
	 */
	public int deleteKey(final String uid, final int storeType, final String container, final String password) throws PrivilegedActionException {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<Integer>() {
			public Integer run() throws Exception {
				KeyStore store = openStore(storeType, container, password);
				// containsAlias also matches certificate-only entries, so those are deleted as
				// well.
				if (!store.containsAlias(uid)) {
					return -1;
				}
				// The removal stays in memory until writeStore replaces the file.
				store.deleteEntry(uid);
				writeStore(store, storeType, container, password);
				return 0;
			}
		});
	}

	/**
	 * тип криптопровайдера в алгоритм ключа
	 */
	private String getAlgOid(int provType) {
		if (provType == PROV_RSA_FULL)
			return RSA_OID;
		if (provType == PROV_GOST)
			return GOST_OID;
		// Unknown types give descriptive text instead of an OID, which generate rejects with that
		// text in its message.
		return "provType " + provType;
	}

	/**
	 * имя владельца из полей, пустые поля пропускаются
	 */
	private X509Name buildName(String commonName, String middleName, String IIN, String country, String state, String locality, String organization, String BIN) {
		Vector<Object> oids = new Vector<Object>();
		Vector<Object> values = new Vector<Object>();
		// Table order fixes the order of the name parts. IIN and BIN get literal prefixes, so IIN
		// "123456789012" becomes SERIALNUMBER=IIN123456789012 and BIN "120340005678" becomes
		// OU=BIN120340005678.
		Object[][] fields = {
				{X509Name.CN, commonName}, {X509Name.GIVENNAME, middleName},
				{X509Name.SERIALNUMBER, IIN == null || IIN.isEmpty() ? null : "IIN" + IIN},
				{X509Name.C, country}, {X509Name.ST, state}, {X509Name.L, locality}, {X509Name.O, organization},
				{X509Name.OU, BIN == null || BIN.isEmpty() ? null : "BIN" + BIN}};
		for (Object[] field : fields) {
			// The prefixed fields were already set to null for empty input, so this check also
			// keeps a bare "IIN" or "BIN" out of the name.
			if (field[1] != null && !((String) field[1]).isEmpty()) {
				oids.add(field[0]);
				values.add(field[1]);
			}
		}
		// oids and values stay index-aligned because they are only added in pairs.
		return new X509Name(oids, values);
	}

	/**
	 * создает ключевую пару в хранилище (до установки сертификата - с самоподписанным сертификатом)
	 * и возвращает запрос PKCS#10 в PEM
	 */
	private String generate(final X509Name subject, final int storeType, final String container, final String password, final String algOid, final int keyLen) throws PrivilegedActionException {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				KeyPairGenerator generator;
				String signatureAlgorithm;
				if (RSA_OID.equals(algOid)) {
					generator = KeyPairGenerator.getInstance("RSA", IolaProvider.PROVIDER_NAME);
					// Only RSA uses keyLen, as the modulus size in bits.
					generator.initialize(keyLen);
					signatureAlgorithm = "SHA1withRSA";
				} else if (GOST_OID.equals(algOid)) {
					generator = KeyPairGenerator.getInstance(SignatureRoutine.GOST_ALGORITHM_ECGOST3410, IolaProvider.PROVIDER_NAME);
					// GOST keys always use this named parameter set, whatever keyLen is.
					generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
					signatureAlgorithm = "GOST3411withECGOST3410";
				} else {
					throw new AppletException("Unknown key algorithm: " + algOid);
				}
				// The store is opened before the key pair is generated, so an unsupported store
				// type fails before any key generation work.
				KeyStore store = openStore(storeType, container, password);
				KeyPair keyPair = generator.generateKeyPair();
				// The same public key always yields the same alias, since it is a SHA-1 digest of
				// the encoded key.
				String uid = new SecurityManager().messageDigest(keyPair.getPublic().getEncoded(), "SHA-1");

				X509V1CertificateGenerator certGenerator = new X509V1CertificateGenerator();
				// Current time in milliseconds is the serial number, so two keys made in the same
				// millisecond get equal serials.
				certGenerator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
				certGenerator.setIssuerDN(subject);
				certGenerator.setSubjectDN(subject);
				certGenerator.setNotBefore(new Date());
				// 365L keeps the product in long arithmetic: 365*24*60*60*1000 = 31,536,000,000
				// ms, far above the int maximum of 2,147,483,647.
				certGenerator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000));
				certGenerator.setPublicKey(keyPair.getPublic());
				certGenerator.setSignatureAlgorithm(signatureAlgorithm);
				// A key entry needs a certificate chain, so the key is stored with a self-signed
				// certificate valid one year until installCertificate swaps it.
				store.setKeyEntry(uid, keyPair.getPrivate(), password.toCharArray(),
						new Certificate[]{certGenerator.generate(keyPair.getPrivate(), IolaProvider.PROVIDER_NAME)});

				// первое расширение запроса - SubjectKeyIdentifier с uid ключа
				Vector<Object> oids = new Vector<Object>();
				Vector<Object> extensions = new Vector<Object>();
				oids.add(X509Extensions.SubjectKeyIdentifier);
				// The identifier holds the US-ASCII bytes of the uid string rather than raw digest
				// bytes.
				extensions.add(new X509Extension(false, new DEROctetString(new SubjectKeyIdentifier(uid.getBytes("US-ASCII")))));
				Attribute extensionRequest = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
						new DERSet(new X509Extensions(oids, extensions)));
				// The request is signed with the new private key, using the same signature
				// algorithm as the self-signed certificate, and carries the extension request as
				// its only attribute.
				PKCS10CertificationRequest request = new PKCS10CertificationRequest(signatureAlgorithm, subject,
						keyPair.getPublic(), new DERSet(extensionRequest), keyPair.getPrivate(), IolaProvider.PROVIDER_NAME);

				// The store is persisted only after the request is built, so a failure while
				// building it leaves the file on disk unchanged.
				writeStore(store, storeType, container, password);

				String encoded = new String(Base64.encode(request.getEncoded()));
				StringBuilder pem = new StringBuilder("-----BEGIN NEW CERTIFICATE REQUEST-----\n");
				// Base64 text is cut into 64-character lines: for example, 300 characters give
				// four full lines and a last one of 44, each ending in a newline.
				for (int i = 0; i < encoded.length(); i += 64) {
					pem.append(encoded, i, Math.min(i + 64, encoded.length())).append("\n");
				}
				return pem.append("-----END NEW CERTIFICATE REQUEST-----").toString();
			}
		});
	}

	/**
	 * открывает хранилище PKCS#12, а если файла нет - создает пустое
	 */
	private KeyStore openStore(int storeType, String container, String password) throws Exception {
		// Any store type other than PKCS12 fails before the file is touched.
		if (storeType != MainAppletConstants.PKCS12) {
			throw new AppletException("Unsupported key store type: " + storeType);
		}
		KeyStoreRoutine keyStoreRoutine = KeyStoreRoutine.getInstance(_linkToMainApplet);
		// A missing file is not an error: an empty store is made in memory and only written by
		// writeStore, so the first generate call creates the container.
		if (new File(container).exists()) {
			return keyStoreRoutine.getStore(storeType, container, password);
		}
		KeyStore store = KeyStore.getInstance(keyStoreRoutine.getStoreNameByType(storeType), IolaProvider.PROVIDER_NAME);
		// Loading with a null stream initializes an empty store, which KeyStore requires before
		// any entry is set.
		store.load(null, null);
		return store;
	}

	/**
	 * записывает хранилище во временный файл рядом и переименовывает его в файл хранилища
	 */
	private void writeStore(KeyStore store, int storeType, String container, String password) throws AppletException {
		File file = new File(container);
		// The temporary file sits beside the container, so a failed write does not overwrite the
		// existing container.
		File tempFile = new File(container + ".tmp");
		if (!KeyStoreRoutine.writeKeyStore(password, store, tempFile.getPath(), storeType)) {
			throw new AppletException("Cannot write key store: " + tempFile.getPath());
		}
		// On a failed rename, the temporary file is removed and an AppletException with code
		// P12RENAME is thrown.
		if (!tempFile.renameTo(file)) {
			tempFile.delete();
			throw new AppletException(AppletException.ACodes.P12RENAME.name(), "PKCSRoutine", "writeStore",
					"Cannot rename " + tempFile.getPath() + " to " + file.getPath(), null);
		}
	}
}
