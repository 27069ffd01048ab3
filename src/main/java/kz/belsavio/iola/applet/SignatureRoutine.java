package kz.belsavio.iola.applet;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import kz.iola.jce.provider.IolaProvider;
import kz.iola.jce.provider.TumarBinStore;
import kz.iola.jce.provider.cms.CMSException;
import kz.iola.jce.provider.cms.CMSProcessable;
import kz.iola.jce.provider.cms.CMSProcessableByteArray;
import kz.iola.jce.provider.cms.CMSSignedData;
import kz.iola.jce.provider.cms.CMSSignedDataGenerator;
import kz.iola.jce.provider.cms.SignerInformation;
import kz.iola.jce.provider.cms.SignerInformationStore;
import kz.iola.util.encoders.Base64;
import kz.fentabex.iola.pcsc.KZIdCard;
import kz.fentabex.iola.pcsc.Kaztoken;
import kz.belsavio.iola.applet.utis.FileUtils;

public class SignatureRoutine {
    private static SignatureRoutine _instance = null;
    public static final String GOST_ALGORITHM_ECGOST34310 = "ECGOST34310";
    public static final String GOST_ALGORITHM_ECGOST3410 = "ECGOST3410";
    public static final String RSA_ALGORITHM_SHA1 = "SHA1";
    private SignatureRoutine() {
        
    }   

    /**
     * Подписывает данные на закрытом ключе
     *  
     * @param data Данные которые нужно подписать
     * @param privateKey Закрытый ключ RSA/ГОСТ
     * @return Возвращает значение ЭЦП в двоичном формате
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public byte[] signData(byte[] data,
            PrivateKey privateKey) throws NoSuchAlgorithmException,
            NoSuchProviderException, 
            InvalidKeyException,
            SignatureException {
        Signature signature = Signature.getInstance(privateKey.getAlgorithm(), IolaProvider.PROVIDER_NAME);
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }

    
    /**
     * Подписывает данные файла на закрытом ключе
     *  
     * @param fileName Название файла ЭЦП которого нужно поставить
     * @param privateKey Закрытый ключ RSA/ГОСТ
     * @return Возвращает значение ЭЦП в формате BASE64
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws IOException 
     * @throws FileNotFoundException 
     * @throws PrivilegedActionException 
     */
    public String signData(String fileName,
            PrivateKey privateKey) throws NoSuchAlgorithmException,
            NoSuchProviderException, 
            InvalidKeyException,
            SignatureException, FileNotFoundException, IOException, PrivilegedActionException {
        
        byte[] resultBytes = signData(FileUtils.readFileData(fileName), privateKey);
        return new String(Base64.encode(resultBytes));
    }
    
    /**
     * Подписывает данные на закрытом ключе
     *  
     * @param data Данные которые нужно подписать
     * @param privateKey Закрытый ключ RSA/ГОСТ
     * @return Возвращает значение ЭЦП в формате BASE64
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public String signDataB64(String data, 
            PrivateKey privateKey) throws NoSuchAlgorithmException,
            NoSuchProviderException, 
            InvalidKeyException,
            SignatureException {
        byte[] signature = signData(Base64.decode(data), privateKey);
        return new String(Base64.encode(signature));
    }
    
    /**
     * Подписывает данные на закрытом ключе
     *  
     * @param data Данные которые нужно подписать
     * @param privateKey Закрытый ключ RSA/ГОСТ
     * @return Возвращает значение ЭЦП в формате BASE64
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws UnsupportedEncodingException 
     */
    public String signPlainData(String data, 
            PrivateKey privateKey) throws NoSuchAlgorithmException,
            NoSuchProviderException, 
            InvalidKeyException,
            SignatureException, 
            UnsupportedEncodingException {
        byte[] signature = signData(data.getBytes("UTF-8"), privateKey);
        
        return new String(Base64.encode(signature));
    }
    
    /**
     * Проверяет правельность ЭЦП на открытом ключе
     * 
     * @param data Данные для которые проверяется подпись
     * @param signatureData Подпиь данных
     * @param publicKey Открытый ключ на котором подписаны данные
     * @return Возвращает true если ЭЦП верна.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public boolean verifySignature(byte[] data, byte[] signatureData,
            PublicKey publicKey) throws NoSuchAlgorithmException,
            NoSuchProviderException, 
            InvalidKeyException,
            SignatureException {
        Signature signature = Signature.getInstance(publicKey.getAlgorithm(), IolaProvider.PROVIDER_NAME);
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(signatureData);
    }
    
    /**
     * Проверяет правельность ЭЦП на открытом ключе
     * 
     * @param fileName Название файла для которые проверяется подпись
     * @param signatureData Подпиь данных в формате BASE64
     * @param publicKey Открытый ключ на котором подписаны данные
     * @return Возвращает true если ЭЦП верна.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws IOException 
     * @throws FileNotFoundException 
     * @throws PrivilegedActionException 
     */
    public boolean verifySignature(String fileName, String signatureData,
            PublicKey publicKey) throws NoSuchAlgorithmException,
            NoSuchProviderException, 
            InvalidKeyException,
            SignatureException, FileNotFoundException, IOException, PrivilegedActionException {
        return verifySignature(
                   FileUtils.readFileData(fileName), 
                   Base64.decode(signatureData),
                   publicKey);
    }
    
    /**
     * Проверяет правельность ЭЦП на открытом ключе
     * 
     * @param data Данные для которые проверяется подпись в формате BASE64
     * @param signatureData Подпиь данных в формате BASE64
     * @param publicKey Открытый ключ на котором подписаны данные
     * @return Возвращает true если ЭЦП верна.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public boolean verifySignatureB64(String data, String signatureData,
            PublicKey publicKey) throws NoSuchAlgorithmException,
            NoSuchProviderException, 
            InvalidKeyException,
            SignatureException {
        return verifySignature(Base64.decode(data),
                                Base64.decode(signatureData),
                                publicKey);
    }
    
    /**
     * Проверяет правельность ЭЦП на открытом ключе
     * 
     * @param data Данные для которые проверяется подпись
     * @param signatureData Подпиь данных
     * @param cert Сертификат на котором подписаны данные
     * @return Возвращает true если ЭЦП верна.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public boolean verifySignature(byte[] data, byte[] signatureData,
            Certificate cert) throws NoSuchAlgorithmException,
            NoSuchProviderException, 
            InvalidKeyException,
            SignatureException {
        return verifySignature(data, signatureData, cert.getPublicKey());
    }
    
    /**
     * Проверяет правельность ЭЦП на открытом ключе
     * 
     * @param fileName Название файла для которые проверяется подпись
     * @param signatureData Подпиь данных в формате BASE64
     * @param cert Сертификат на котором подписаны данные
     * @return Возвращает true если ЭЦП верна.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws IOException 
     * @throws FileNotFoundException 
     * @throws PrivilegedActionException 
     */
    public boolean verifySignature(String fileName, String signatureData,
            Certificate cert) throws NoSuchAlgorithmException,
            NoSuchProviderException, 
            InvalidKeyException,
            SignatureException, FileNotFoundException, IOException, PrivilegedActionException {
        return verifySignature(fileName, signatureData, cert.getPublicKey());
    }
    
    /**
     * Проверяет правельность ЭЦП на открытом ключе
     * 
     * @param data Данные для которые проверяется подпись в формате BASE64
     * @param signatureData Подпиь данных в формате BASE64
     * @param cert Сертификат на котором подписаны данные
     * @return Возвращает true если ЭЦП верна.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public boolean verifySignatureB64(String data, String signatureData,
            Certificate cert) throws NoSuchAlgorithmException,
            NoSuchProviderException, 
            InvalidKeyException,
            SignatureException {
        return verifySignatureB64(data, signatureData, cert.getPublicKey());
    }
    
    
    public static SignatureRoutine getInstance() {
        if (_instance == null) {
            _instance = new SignatureRoutine();            
        }
        return _instance;
    }
    
    /**
     * Создает PKCS#7 подпись
     * 
     * @param data
     * @param fileName
     * @param password
     * @param attach
     * @param storeType
     * @param index
     * @return
     * @throws KeyStoreException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     * @throws CertStoreException
     * @throws CMSException
     * @throws InvalidAlgorithmParameterException
     * @throws PrivilegedActionException 
     */
    public static String createPkcs7(String data, 
            String fileName, 
            String password, 
            boolean attach, 
            int storeType,
            int index) throws KeyStoreException,
            FileNotFoundException,
            IOException,
            NoSuchProviderException,
            NoSuchAlgorithmException,
            CertificateException,
            UnrecoverableKeyException,
            CertStoreException,
            CMSException,
            InvalidAlgorithmParameterException, PrivilegedActionException {
        
        PrivateKey privateKey = null;
        
        X509Certificate[] certChain = new X509Certificate[1];
        
        // PKCS#12 файл
        if (storeType == MainAppletConstants.PKCS12) {
            byte[] p12Bytes = FileUtils.getBytesFromFile(fileName);
            
            KeyStore ks = KeyStore.getInstance("PKCS12", IolaProvider.PROVIDER_NAME);
            ks.load(new ByteArrayInputStream(p12Bytes), password.toCharArray());
            
            String alias = KeyStoreRoutine.getAlias(ks);

            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            certChain[0] = cert;
            privateKey = (PrivateKey) ks.getKey(alias, password.toCharArray());
            
        // бинарное хранилище Tumar
        } else if (storeType == MainAppletConstants.TUMARBIN) {
            
            byte[] binBytes = FileUtils.getBytesFromFile(fileName);
            TumarBinStore tbs = new TumarBinStore(binBytes);
            
            privateKey = tbs.getPrivateKey(index);
            certChain[0] = tbs.getX509Certificate(index);
        }
        
        CertStore chainStore = CertStore.getInstance("Collection", 
                  new CollectionCertStoreParameters(Arrays.asList(certChain)), IolaProvider.PROVIDER_NAME);

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            
        if ((privateKey.getAlgorithm().toUpperCase().compareTo(GOST_ALGORITHM_ECGOST3410) == 0) 
        || (privateKey.getAlgorithm().toUpperCase().compareTo(GOST_ALGORITHM_ECGOST34310) == 0)) {
            generator.addSigner(privateKey, certChain[0], CMSSignedDataGenerator.DIGEST_GOST3411_GT);    		
        } else  {		    
            generator.addSigner(privateKey, certChain[0], CMSSignedDataGenerator.DIGEST_SHA1);
        }            

        generator.addCertificatesAndCRLs(chainStore);

        CMSProcessable content = new CMSProcessableByteArray(data.getBytes("UTF-8"));
            
        CMSSignedData signedData = generator.generate(content, attach, IolaProvider.PROVIDER_NAME);
            
        byte[] signedDataEncoded = signedData.getEncoded();
            
        return new String(Base64.encode(signedDataEncoded));
    }
    
    /**
     * Проверяет PKCS#7 подпись
     * 
     * @param dataToVerify
     * @param signToVerify
     * @return
     * @throws CertificateExpiredException
     * @throws CertificateNotYetValidException
     * @throws CMSException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws CertStoreException
     */
    public static boolean verifyPkcs7(String dataToVerify, String signToVerify) throws 
        CertificateExpiredException,
        CertificateNotYetValidException,
        CMSException,
        IOException,
        NoSuchAlgorithmException,
        NoSuchProviderException,
        CertStoreException {
        
        CMSSignedData signedData = new CMSSignedData(Base64.decode(signToVerify));
                        
        boolean isAttachedContent = (signedData.getSignedContent() != null);
            
        if (isAttachedContent) {
            signedData = new CMSSignedData(signedData.getEncoded());
        } else {
            CMSProcessableByteArray data = new CMSProcessableByteArray(dataToVerify.getBytes("UTF-8")); 
            signedData = new CMSSignedData(data, signedData.getEncoded());
        }
            
        SignerInformationStore signers = signedData.getSignerInfos();
        CertStore certs = signedData.getCertificatesAndCRLs("Collection", IolaProvider.PROVIDER_NAME);
        
        // проверяется только первый подписант
        Iterator<?> it = signers.getSigners().iterator();
        if (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            X509CertSelector signerConstraints = signer.getSID();
            
            signerConstraints.setKeyUsage(getKeyUsageForSignature());
            
            Collection<?> certCollection = certs.getCertificates(signerConstraints);	            
            Iterator<?> certIt = certCollection.iterator();                
            
            while (certIt.hasNext()) {
                X509Certificate cert = (X509Certificate) certIt.next();
                if (signer.verify(cert, IolaProvider.PROVIDER_NAME)) {
                    return true;
                }
            }
        }            
        
        return false;
        
    }
    
    /**
     * Возвращает сертификат из PKCS#7
     * 
     * @param sign
     * @param certIndex
     * @return
     * @throws CertificateExpiredException
     * @throws CertificateNotYetValidException
     * @throws CMSException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws CertStoreException
     */
    public X509Certificate getX509CertificateFromPkcs7(String sign, int certIndex) throws 
        CertificateExpiredException,
        CertificateNotYetValidException,
        CMSException,
        IOException,
        NoSuchAlgorithmException,
        NoSuchProviderException,
        CertStoreException {
        
        CMSSignedData signedData = new CMSSignedData(Base64.decode(sign));
            
        SignerInformationStore signers = signedData.getSignerInfos();
        CertStore certs = signedData.getCertificatesAndCRLs("Collection", IolaProvider.PROVIDER_NAME);
        
        Iterator<?> it = signers.getSigners().iterator();
        if (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            X509CertSelector signerConstraints = signer.getSID();
            Collection<?> certCollection = certs.getCertificates(signerConstraints);	            
            Iterator<?> certIt = certCollection.iterator();                
            int counter = 0;
            while (certIt.hasNext()) {
                X509Certificate cert = (X509Certificate) certIt.next();
                if (counter == certIndex) {                    	
                    return cert;
                }
                counter++;
            }
        }            
        
        return null;
    }
    
    private static boolean[] getKeyUsageForSignature() {
        boolean[] val = new boolean[9];
    	
        val[0] = true; // digitalSignature
        val[1] = true; // nonRepudiation
        
        return val;    	
    }
     
    public String signKZIDCard(String signType, String name, String password, String data) throws Exception {
    	
        String sign = null;
        KZIdCard idCard = null;
        
        try {
            idCard = new KZIdCard(name, password);
            
            if (signType.equals("RSA")) {
                sign = new String(Base64.encode(idCard.signRSA(data.getBytes("UTF-8"))));
            } else if (signType.equals("GOST")) {
                sign = new String(Base64.encode(idCard.sign(data.getBytes("UTF-8"))));
            }           
        } finally {
            if (idCard != null)
                idCard.disconnect();
        }
        
        return sign;
    }

    
    public String signKazToken(String signType, String name, String password, String data, String keyId) throws Exception {                		
        Kaztoken kt = null;
        String sign = null;
        
        try {
            kt = new Kaztoken(name, password);
            
            if (signType.equals("RSA")) {
                byte[] signBytes = kt.signRSA(data.getBytes("UTF-8"), Byte.valueOf(keyId));
                sign = new String(Base64.encode(signBytes));
            } else if (signType.equals("GOST")) {
                byte[] signBytes = kt.sign(data.getBytes("UTF-8"), Byte.valueOf(keyId));
                sign = new String(Base64.encode(signBytes));
            }
        } finally {
            if (kt != null)
                kt.disconnect();
        }
        
        return sign;
    }    
}
