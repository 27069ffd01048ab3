package kz.belsavio.iola.applet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashMap;

import java.security.cert.X509Certificate;

import kz.iola.asn1.x509.X509Name;
import kz.iola.jce.provider.IolaProvider;
import kz.iola.jce.provider.TumarBinStore;
import kz.belsavio.iola.applet.utis.FileUtils;

public class KeyStoreRoutine {
	
	private static KeyStoreRoutine _instance = null;

	private MainApplet _linkToMainApplet = null;
	
	// хранилище допустимых типов ключей
	private HashMap<Integer, String> _mapStoreTypes = new HashMap<Integer, String>();
	
	/**
	 * Singleton-конструктор
	 * @param mainApplet
	 */
	private KeyStoreRoutine(MainApplet mainApplet) {
		_mapStoreTypes.put(MainAppletConstants.IolaFileStore, "IolaFileStore");
		_mapStoreTypes.put(MainAppletConstants.REGISTRY, "REGISTRY");
		_mapStoreTypes.put(MainAppletConstants.ETOKEN, "ETOKEN");
		_mapStoreTypes.put(MainAppletConstants.KZIDCARD, "KZIDCARD");
		_mapStoreTypes.put(MainAppletConstants.KAZTOKEN, "KAZTOKEN");
		_mapStoreTypes.put(MainAppletConstants.PKCS12, "PKCS12");
		
		_linkToMainApplet = mainApplet;
	}

	/**
	 * возвращает название хранилища по типу хранилища
	 * @param storeType тип хранилища
	 * @return название хранилища
	 */
	public String getStoreNameByType(int storeType){
		return _mapStoreTypes.get(storeType);
	}
	
	/**
	 * возвращает хранилище ключей указанного типа
	 * @param storeType тип хранилища
	 * @param absoluteStorePath путь к хранилищу
	 * @param password пароль
	 * @return хранилие ключей
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws PrivilegedActionException 
	 */
	public KeyStore getStore(int storeType, String absoluteStorePath, String password)
			throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException, PrivilegedActionException {
		// получаем хранилище по названию типа
		KeyStore store = KeyStore.getInstance(getStoreNameByType(storeType),
				IolaProvider.PROVIDER_NAME);
		InputStream inputStream = null;
		// если тип P12, то пытаемся считать его в хранилище для дальнейших экстракций сертификата и ключевой пары
		if (storeType == MainAppletConstants.PKCS12) {
			// получаем путь и получаем дескриптор INputFileStream
			inputStream = doPrivilegedInStream(absoluteStorePath);
		}

		// создаем хранилище
		try {
			doPrivilegedLoadKeyStore(store, inputStream, password);
		} finally {
			if (inputStream != null)
				inputStream.close();
		}
		return store;
	}
	
	/**
	 * для PKCS12 показывает диалог выбора каталога и возвращает выбранный путь
	 * @param storeType тип хранилища
	 * @return выбранный путь или пустая строка
	 */
	public String getKeyStores(int storeType){
		String result = "";
		// Pkcs12
		if (storeType == MainAppletConstants.PKCS12)
			result = _linkToMainApplet.showDialogDirectoryChooser();
		
		return result;
	}
	
	/**
	 * возвращает имена файлов P12/PFX в каталоге, разделенные переводом строки
	 * @param storeType тип хранилища
	 * @param absoluteStorePath путь к каталогу
	 * @return список имен файлов
	 */
	public String getKeyUids(int storeType, String absoluteStorePath){
		String result = "";
		
		if (storeType == MainAppletConstants.PKCS12) {
			File folder = new File(absoluteStorePath);
			File[] listOfFiles = folder.listFiles();
			for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
				if (listOfFiles[i].isFile() && (listOfFiles[i].getName().toUpperCase().endsWith("P12") || listOfFiles[i].getName().toUpperCase().endsWith("PFX"))) {
					result = result + listOfFiles[i].getName() + "\r\n";
				}
			}
		}
		if (result.endsWith("\r\n"))
			result = result.substring(0, result.length() - 2);
		return result;
	}
	
	
	/**
	 * singleton метод
	 * @param mainApplet
	 * @return
	 */
	public static KeyStoreRoutine getInstance(MainApplet mainApplet) {
		if (_instance == null) {
			_instance = new KeyStoreRoutine(mainApplet);				
		}
		System.err.println("get keystore instance");
		
		return _instance;
	}
	
	/**
	 * получаем название ключа из указанного хранилища (выбираем последнее с закрытым ключом, а если ключей нет - просто последнее)
	 * 
	 * @param keyStore хранилище
	 * @return название ключа
	 * @throws KeyStoreException 
	 */
	public static String getAlias(KeyStore keyStore) throws KeyStoreException
	{
		Enumeration<String> e = keyStore.aliases();
        String privateKeyAlias = null;
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            if (privateKeyAlias == null || !keyStore.isKeyEntry(privateKeyAlias) || keyStore.isKeyEntry(alias))
                privateKeyAlias = alias;
        }
        return privateKeyAlias;
	}
	
	/**
	 * меняет пароль хранилища и перезаписывает его
	 * @param storeType
	 * @param absoluteStorePath
	 * @param oldPassword
	 * @param newPassword
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws PrivilegedActionException 
	 */
	@SuppressWarnings("unused")
	protected boolean changePasswords(int storeType, String absoluteStorePath, String oldPassword, String newPassword)
			throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException, PrivilegedActionException {
		KeyStore newKeystore = getStore(storeType, absoluteStorePath, oldPassword);
		if (newKeystore != null) {
			if ( writeKeyStore(newPassword, newKeystore, absoluteStorePath, storeType) ) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	/**
	 * записывает хранилище ключей в файл в зависимости от типа хранилища
	 * @param password пароль доступа
	 * @param keystore хранилище
	 * @param absoluteStorePath путь к хранилищу
	 * @param storeType тип хранилища
	 * @return результат записи
	 */
	public static boolean writeKeyStore(String password, KeyStore keystore, String absoluteStorePath, int storeType){
		try {
			if (password == null) {
				throw new KeyStoreException("null password not allowed");
			}
				doPrivilegedStore(absoluteStorePath, keystore, password);
	 			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * расшифровка сертификата
	 */
	public String extractPropDoc(int storeType, String absoluteStorePath,
			int tumarBinIndex, String password, int propDocName)
			throws KeyStoreException, NoSuchProviderException, IOException,
			FileNotFoundException, NoSuchAlgorithmException,
			CertificateException, javax.security.cert.CertificateException, PrivilegedActionException {
		X509Name x509Name = null;
		if (storeType == MainAppletConstants.PKCS12) {
			// получаем хранилище
			KeyStore store = getStore(storeType, absoluteStorePath, password);
			X509Certificate x509Cert = (X509Certificate) store.getCertificate(getAlias(store));
			x509Name = new X509Name(x509Cert.getSubjectDN().toString());
		}
		else if (storeType == MainAppletConstants.TUMARBIN) {
			TumarBinStore tumarBinStore = new TumarBinStore(
					FileUtils.getBytesFromFile(absoluteStorePath));
			X509Certificate x509Cert = tumarBinStore.getX509Certificate(tumarBinIndex);
			x509Name = new X509Name(x509Cert.getSubjectDN().toString());
		}
		
		// в зависимости от выбранных допустимых свойств
		switch (propDocName) {
		case MainAppletConstants.PROP_IINNAME_STR:
			try {
				return x509Name.getValues(X509Name.SERIALNUMBER).get(0).toString();
			} catch (ArrayIndexOutOfBoundsException ex) {
				System.err.println("ERROR: Empty INN in the certificate");
				return null;
			}
		case MainAppletConstants.PROP_BINNAME_STR:
			try {
				return x509Name.getValues(X509Name.OU).get(0).toString();
			} catch (ArrayIndexOutOfBoundsException ex) {
				System.err.println("ERROR: Empty BIN in the certificate");
				return null;
			}
		case MainAppletConstants.PROP_COMMONNAME_STR:
			try {
				return x509Name.getValues(X509Name.CN).get(0).toString();
			} catch (ArrayIndexOutOfBoundsException ex) {
				System.err.println("ERROR: Empty COMMONNAME in the certificate");
				return null;
			}
		case MainAppletConstants.PROP_GIVENNAME_STR:
			try {
				return x509Name.getValues(X509Name.GIVENNAME).get(0).toString();
			} catch (ArrayIndexOutOfBoundsException ex) {
				System.err.println("ERROR: Empty GIVENNAME in the certificate");
				return null;
			}
		case MainAppletConstants.PROP_COMPANYNAME_STR:
			try {
				return x509Name.getValues(X509Name.O).get(0).toString();
			} catch (ArrayIndexOutOfBoundsException ex) {
				System.err.println("ERROR: Empty COMPANYNAME in the certificate");
				return null;
			}
		case MainAppletConstants.PROP_EMAIL_STR:
			try {
				return x509Name.getValues(X509Name.E).get(0).toString();
			} catch (ArrayIndexOutOfBoundsException ex) {
				System.err.println("ERROR: Empty EMAIL in the certificate");
				return null;
			}
		case MainAppletConstants.PROP_COUNTRYNAME_STR:
			try {
				return x509Name.getValues(X509Name.C).get(0).toString();
			} catch (ArrayIndexOutOfBoundsException ex) {
				System.err.println("ERROR: Empty COUNTRYNAME in the certificate");
				return null;
			}
		case MainAppletConstants.PROP_STATENAME_STR:
			try {
				return x509Name.getValues(X509Name.ST).get(0).toString();
			} catch (ArrayIndexOutOfBoundsException ex){
				System.err.println("ERROR: Empty STATENAME in the certificate");
				return null;
			}
		case MainAppletConstants.PROP_CITYNAME_STR:
			try {
				return x509Name.getValues(X509Name.L).get(0).toString();
			} catch (ArrayIndexOutOfBoundsException ex){
				System.err.println("ERROR: Empty CITYNAME in the certificate");
				return null;
			}
		default:
			return null;
		}
	}
	
	private static void doPrivilegedStore(final String fullContainerName, final KeyStore keyStore, final String password) throws PrivilegedActionException { 
		  
		// запись в файл выполняется как привилегированное действие
		 AccessController.doPrivileged(new PrivilegedExceptionAction() { 
		   public Object run() throws Exception { 
		    FileOutputStream outputStream = new FileOutputStream(fullContainerName);
		    try {
		     keyStore.store(outputStream, password.toCharArray());
		    } finally {
		     outputStream.close();
		    }
		    return null; 
		   } 
		 }); 
		}
	
	private  FileInputStream doPrivilegedInStream(final String path) throws PrivilegedActionException{
		
		
		
		return AccessController.doPrivileged(
				new PrivilegedExceptionAction<FileInputStream>(){
					public FileInputStream run() throws Exception{
						return new FileInputStream(path);
					}
		});
		
	}
	
	private void doPrivilegedLoadKeyStore(final KeyStore store, final InputStream inputStream, final String password) throws PrivilegedActionException{
		AccessController.doPrivileged(new PrivilegedExceptionAction(){
			@Override
			public Object run() throws Exception {
				store.load(inputStream, password.toCharArray());
				return null;
			}
		});

	}
}
