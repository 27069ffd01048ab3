package kz.belsavio.iola.applet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import kz.iola.asn1.ASN1Object;
import kz.iola.asn1.ASN1Sequence;
import kz.iola.asn1.ASN1Set;
import kz.iola.asn1.DEROctetString;
import kz.iola.asn1.DERSequence;
import kz.iola.asn1.DERSet;
import kz.iola.asn1.pkcs.CertificationRequestInfo;
import kz.iola.jce.PKCS10CertificationRequest;
import kz.iola.jce.provider.TumarBinStore;
import kz.iola.util.encoders.Base64;
import kz.belsavio.iola.applet.utis.FileUtils;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.xml.sax.SAXException;

/**
 * класс, реализующий внешний интерфейс для взаимодействия с Java Applet из JavaScript
 *
 */
public class MainAppletImplementation {

	private MainApplet linkToMainApplet = null;
	
	/**
	 * публичный конструктор с передачей Java-аплета
	 * @param mainApplet
	 */
	public MainAppletImplementation (MainApplet mainApplet) {
		linkToMainApplet = mainApplet;
	}
	
    /**
	 * возвращает данные о сертификате из P12
	 * @param storeType тип хранилища (16 - Tumar, 17 - P12)
	 * @param absoluteStorePath путь к хранилищу
	 * @param tumarBinIndex номер ключа
	 * @param password пароль доступа к ключу
	 * @return
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws PrivilegedActionException 
	 */
	public X509Certificate getCertificateFromP12(int storeType, String absoluteStorePath, int tumarBinIndex, String password)
			throws KeyStoreException, FileNotFoundException, IOException,
			NoSuchProviderException, NoSuchAlgorithmException, CertificateException, 
			UnrecoverableKeyException, PrivilegedActionException {
		X509Certificate x509Certificate = null;
		
		// для разных типов хранилищ по разному сохраняем сертификат
		if (storeType == MainAppletConstants.PKCS12) {
			// получаем хранилище
			KeyStore store = KeyStoreRoutine.getInstance(linkToMainApplet).getStore(storeType, absoluteStorePath, password);
			// и экстрактим сертификат
			String alias = KeyStoreRoutine.getInstance(linkToMainApplet).getAlias(store);
			x509Certificate = (X509Certificate) store.getCertificate(alias);
		}
		// tumar bin
		else if (storeType == MainAppletConstants.TUMARBIN) {
			TumarBinStore tumarBinStore = new TumarBinStore(FileUtils.getBytesFromFile(absoluteStorePath));
			x509Certificate = tumarBinStore.getX509Certificate(tumarBinIndex); 
		}
		return x509Certificate;
	}
	
	/**
	 * расшифровка сертификата
	 * @param storeType
	 * @param absoluteStorePath
	 * @param tumarBinIndex
	 * @param password
	 * @param propDocName
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws javax.security.cert.CertificateException
	 * @throws PrivilegedActionException 
	 */
	public String extractPropDoc(int storeType, String absoluteStorePath,
			int tumarBinIndex, String password, int propDocName)
			throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException, javax.security.cert.CertificateException, PrivilegedActionException {
		return KeyStoreRoutine.getInstance(linkToMainApplet).extractPropDoc(storeType, absoluteStorePath, tumarBinIndex, password, propDocName);
	}

	/**
	 * проверяет корректность введенных данных
	 * @param iin
	 * @param lastName
	 * @param firstName
	 * @param storeType 
	 * @param path
	 * @param bin
	 * @param companyName
	 * @param password
	 * @return
	 */
	public boolean validateArguments(String iin, String lastName,
			String firstName, int storeType, String path,
			String bin, String companyName, String password) {
		if (( !iin.isEmpty() )
				&& (!lastName.isEmpty() )
				&& (!firstName.isEmpty() ) 
				&& (!path.isEmpty() )) {
			if (iin.length() != 12) return false;
			if (storeType != MainAppletConstants.PKCS12 && storeType != MainAppletConstants.ETOKEN && storeType != MainAppletConstants.TUMARBIN ) return false;
			if (bin != null && bin.length() > 0 ) {
				if (bin.length() != 12) return false;
				if (companyName == null) return false;
				if (companyName.isEmpty()) return false;
			}
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * возвращает сертификат из хранилища в формате base64
	 * @param storeType
	 * @param absoluteStorePath
	 * @param tumarBinIndex
	 * @param password
	 * @return
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws PrivilegedActionException 
	 */
	public String getCertificateFromKeyStore(int storeType, String absoluteStorePath,
			int tumarBinIndex, String password) throws KeyStoreException, FileNotFoundException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, PrivilegedActionException {
		return new String (Base64.encode(loadCertificate(storeType, absoluteStorePath, tumarBinIndex, password).getEncoded()), "UTF-8");
	}

	
	/**
	 * проверяет данные оп сигнарутам
	 * @param fileName
	 * @param signature
	 * @param storeType
	 * @param absoluteStorePath
	 * @param tumarBinIndex
	 * @param password
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws PrivilegedActionException 
	 * @throws UnrecoverableKeyException 
	 */
	public boolean verifyFile(String fileName, String signature,
			int storeType, String absoluteStorePath, int tumarBinIndex, String password)
			throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException, InvalidKeyException, SignatureException, PrivilegedActionException, UnrecoverableKeyException {
		return SignatureRoutine.getInstance().verifySignature(fileName, signature, loadCertificate(storeType, absoluteStorePath, tumarBinIndex, password));
	}	
	
	
	/**
	 * получает данные из xml и подписывает их
	 * @param xml
	 * @param storeType
	 * @param absoluteStorePath
	 * @param tumarBinIndex
	 * @param password
	 * @param encoding кодировка
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws XMLSecurityException
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws PrivilegedActionException 
	 */
	public String signXml(String xml, int storeType, String absoluteStorePath,
			int tumarBinIndex, String password, String encoding) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, ParserConfigurationException, SAXException, XMLSecurityException, TransformerConfigurationException, TransformerException, PrivilegedActionException {
		return XMLRoutine.getInstance().signXml(xml, loadPrivateKey(storeType, absoluteStorePath, tumarBinIndex, password), loadCertificate(storeType, absoluteStorePath, tumarBinIndex, password), encoding);
	}
	
	/**
	 * получает XML-файл и подписывает его, записывает подпись на диск
	 * @param fileName файл для подписи
	 * @param outFileName название выходного файла
	 * @param storeType
	 * @param absoluteStorePath
	 * @param tumarBinIndex
	 * @param password
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws XMLSecurityException
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws PrivilegedActionException 
	 */
	public boolean signXmlFile(String fileName, String outFileName, int storeType, String absoluteStorePath,
			int tumarBinIndex, String password) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, ParserConfigurationException, SAXException, XMLSecurityException, TransformerConfigurationException, TransformerException, PrivilegedActionException {
		return XMLRoutine.getInstance().signXmlFile(fileName, outFileName, loadPrivateKey(storeType, absoluteStorePath, tumarBinIndex, password), loadCertificate(storeType, absoluteStorePath, tumarBinIndex, password)); 
	}


	/**
	 * подписывает данные, возвращая подпись в формате base64
	 * @param data base64 кодировка данных для подписи
	 * @param storeType
	 * @param absoluteStorePath
	 * @param tumarBinIndex
	 * @param password
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws PrivilegedActionException 
	 */
	public String signBase64Data(String data, int storeType, String absoluteStorePath,
			int tumarBinIndex, String password)
			throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException, UnrecoverableKeyException,
			InvalidKeyException, SignatureException, PrivilegedActionException {
		return SignatureRoutine.getInstance().signDataB64(data, loadPrivateKey(storeType, absoluteStorePath, tumarBinIndex, password));
	}
	
	/**
	 * подписывает необработанные данные
	 * @param data необработанные данные для подписи
	 * @param storeType
	 * @param absoluteStorePath
	 * @param tumarBinIndex
	 * @param password
	 * @return
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws UnrecoverableKeyException
	 * @throws InvalidKeyException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws SignatureException
	 * @throws PrivilegedActionException 
	 */
	public String signPlainData(String data, int storeType, String absoluteStorePath,
			int tumarBinIndex, String password) throws KeyStoreException, FileNotFoundException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, InvalidKeyException, CertificateException, IOException, SignatureException, PrivilegedActionException {
		return SignatureRoutine.getInstance().signPlainData(data, loadPrivateKey(storeType, absoluteStorePath, tumarBinIndex, password));
	}

	/**
	 * подписывает файл
	 * @param fileName файл для подписи
	 * @param storeType
	 * @param absoluteStorePath
	 * @param tumarBinIndex
	 * @param password
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws PrivilegedActionException 
	 */
	public String signFile(String fileName, int storeType, String absoluteStorePath,
			int tumarBinIndex, String password) throws KeyStoreException,
			NoSuchProviderException, FileNotFoundException, IOException,
			NoSuchAlgorithmException, CertificateException,
			UnrecoverableKeyException, InvalidKeyException, SignatureException, PrivilegedActionException {
		return SignatureRoutine.getInstance().signData(fileName, loadPrivateKey(storeType, absoluteStorePath, tumarBinIndex, password));
	}

	/**
	 * проверяет корректность данных подписи, переданных в base64 формате
	 * @param data base64 данные для подписи
	 * @param signature base64 подпись
	 * @param storeType
	 * @param absoluteStorePath
	 * @param tumarBinIndex
	 * @param password
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws PrivilegedActionException 
	 * @throws UnrecoverableKeyException 
	 */
	public boolean verifyBase64Data(String data, String signature,
			int storeType, String absoluteStorePath, int tumarBinIndex, String password)
			throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException, InvalidKeyException, SignatureException, PrivilegedActionException, UnrecoverableKeyException {
		return SignatureRoutine.getInstance().verifySignatureB64(data, signature, loadCertificate(storeType, absoluteStorePath, tumarBinIndex, password));
	}
	
	public String getKeyId(String certRequest) {
		
		// если запрос не пустой - парсим его и возвращаем результат
		if (certRequest == null || certRequest.isEmpty()) return null;
		
		String result = null;
	    ASN1Sequence seq = null;
		
		try{

	        StringBuilder sb = new StringBuilder(certRequest);
			
			if (sb.indexOf("-----BEGIN NEW CERTIFICATE REQUEST-----") == 0) {
				sb.delete(0, 39);
			}
			int p = sb.indexOf("-----END NEW CERTIFICATE REQUEST-----");  				// удаляем конец запроса
			if (p != -1) {
				sb.delete(p, sb.length());
			}
			
		  certRequest = sb.toString().replace("\n", "").trim();
		  
		  seq = (ASN1Sequence) ASN1Object.fromByteArray(Base64.decode(certRequest));
          PKCS10CertificationRequest pkcscr = new PKCS10CertificationRequest(seq);
          CertificationRequestInfo info = pkcscr.getCertificationRequestInfo();
          ASN1Set attributes = info.getAttributes();
          DERSequence attribute =	 (DERSequence) attributes.getObjectAt(0);
          DERSet attributeValues =  (DERSet) attribute.getObjectAt(1);
          DERSequence attributeValue =  (DERSequence)attributeValues.getObjectAt(0);
          DERSequence valueSequence = (DERSequence) attributeValue.getObjectAt(0);
          DEROctetString  octetString =  (DEROctetString) valueSequence.getObjectAt(1);
          
          // первые два символа содержимого пропускаются
          result =  new String (octetString.getOctets()).substring(2);
          
        } catch (IOException ex) {
            ex.printStackTrace();
        }
		
		return result;
	}
	
	/**
	 * получает информацию о TumarBin
	 * @param storeType
	 * @param absoluteStorePath
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws PrivilegedActionException 
	 */
	public String getTumarBinKeyPairListInfo(int storeType, String absoluteStorePath) throws FileNotFoundException, IOException, PrivilegedActionException, CertificateException {
		String ret = null;
		if (storeType == MainAppletConstants.TUMARBIN) {
			TumarBinStore tumarBinStore = new TumarBinStore(FileUtils.getBytesFromFile(absoluteStorePath));
			ret = tumarBinStore.getKeyPairIdList(); 
		}
		return ret;
	}
	
	/**
	 * Получение закрытого ключа
	 * @param storeType 	тип хранилища
	 * @param absoluteStorePath	абсолютный путь
	 * @param tumarBinIndex порядковый номер ключа
	 * @param password		пароль на ключ
	 * @return PrivateKey
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws PrivilegedActionException 
	 */
	private PrivateKey loadPrivateKey(int storeType, String absoluteStorePath,
			int tumarBinIndex, String password) throws KeyStoreException,
			NoSuchProviderException, FileNotFoundException,
			CertificateException, NoSuchAlgorithmException, IOException, PrivilegedActionException, UnrecoverableKeyException {
		PrivateKey privateKey = null;
		
		// для обычного Pkcs12 все нормально
		if (storeType == MainAppletConstants.PKCS12) {
				KeyStore store = KeyStoreRoutine.getInstance(linkToMainApplet).getStore(storeType, absoluteStorePath, password);
				String alias = KeyStoreRoutine.getInstance(linkToMainApplet).getAlias(store); 
				privateKey = (PrivateKey) store.getKey(alias, password.toCharArray());
		}
		// для TumarBin ключей
		else if (storeType == MainAppletConstants.TUMARBIN) {
				TumarBinStore tumarBinStore = new TumarBinStore(FileUtils.getBytesFromFile(absoluteStorePath));
				privateKey = tumarBinStore.getPrivateKey(tumarBinIndex);
		}
		return privateKey;
	}
	
	/**
	 * Получение сертификата по всем параметрам ключа
	 * @param storeType тип хранилища
	 * @param absoluteStorePath абсолютный путь к хранилищу
	 * @param tumarBinIndex Индекс ключа
	 * @param pwd Пароль на ключ
	 * @return Certificate
	 * @throws UnrecoverableKeyException 
	 */
	private Certificate loadCertificate( int storeType, String absoluteStorePath, int tumarBinIndex, String pwd ) throws KeyStoreException , NoSuchProviderException, FileNotFoundException, CertificateException,NoSuchAlgorithmException, IOException, PrivilegedActionException, UnrecoverableKeyException{	
			Certificate certificate = null;
		
			if ( storeType == MainAppletConstants.PKCS12 ){
				KeyStore	store	= KeyStoreRoutine.getInstance(linkToMainApplet).getStore(storeType, absoluteStorePath, pwd);
	
				String alias = KeyStoreRoutine.getInstance(linkToMainApplet).getAlias(store); 
				certificate = store.getCertificate(alias);
			}
			else if ( storeType == MainAppletConstants.TUMARBIN ) {
				TumarBinStore tumarBinStore = new TumarBinStore(FileUtils.getBytesFromFile(absoluteStorePath));
				certificate = tumarBinStore.getX509Certificate(tumarBinIndex);
			}
		
			return certificate;
	}

}
