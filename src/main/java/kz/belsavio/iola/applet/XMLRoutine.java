/*
 * Signs XML documents with an enveloped XML-DSig signature that embeds the signer's certificate,
 * and checks such signatures against that embedded certificate. The single instance initializes
 * Apache Santuario and registers GOST signature and digest URIs with it, so it is set up before
 * any signing or checking. String and file input both pass through parse, then sign or verify, and
 * signing ends in serialize. String input is encoded and decoded with the caller's encoding, while
 * file output uses the document's own declaration.
 */
package kz.belsavio.iola.applet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.iola.jce.provider.IolaProvider;
import kz.belsavio.iola.applet.utis.FileUtils;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Подпись и проверка XML (enveloped XML-DSig)
 */
public class XMLRoutine {
    /**
     * Created by the first getInstance call, which also performs the library registrations once.
     */
    private static XMLRoutine _instance = null;
    /**
     * The constructor maps this URI to the JCE name GOST3411withECGOST3410, and sign writes it as
     * the signature method for GOST keys.
     */
    public static final String GOST_SIGNATURE_URI = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
    /**
     * Mapped to the JCE name GOST3411 and used as the reference digest of GOST signatures.
     */
    public static final String GOST_DIGEST_URI = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";

    /**
     * Подпись ГОСТ 34.10-2001 через IolaProvider (в Santuario ее нет)
     */
    public static class GostSignature extends SignatureBaseRSA {
        /**
         * The base class is given the Iola provider and looks up its JCE algorithm through
         * JCEMapper from the URI returned below, so that URI must be registered first.
         */
        public GostSignature() throws XMLSignatureException {
            super(Security.getProvider(IolaProvider.PROVIDER_NAME));
        }

        @Override
        protected String engineGetURI() {
            return GOST_SIGNATURE_URI;
        }
    }

    private XMLRoutine() throws XMLSecurityException {
        // Santuario is initialized before the GOST URIs are added to its tables.
        Init.init();
        JCEMapper.register(GOST_SIGNATURE_URI, new JCEMapper.Algorithm("", "GOST3411withECGOST3410", "Signature"));
        JCEMapper.register(GOST_DIGEST_URI, new JCEMapper.Algorithm("", "GOST3411", "MessageDigest"));
        try {
            // SignatureAlgorithm instantiates GostSignature by class whenever it meets this URI.
            SignatureAlgorithm.register(GOST_SIGNATURE_URI, GostSignature.class);
        } catch (ClassNotFoundException e) {
            // The ClassNotFoundException is wrapped so getInstance exposes only
            // XMLSecurityException.
            throw new XMLSecurityException(e);
        }
    }

    public static XMLRoutine getInstance() throws XMLSecurityException {
        if (_instance == null) {
            _instance = new XMLRoutine();
        }
        return _instance;
    }

    /**
     * Подписывает XML-документ: подпись добавляется в корневой элемент
     *
     * @param xml Документ
     * @param privateKey Закрытый ключ RSA/ГОСТ
     * @param cert Сертификат ключа, кладется в KeyInfo
     * @param encoding Кодировка документа
     * @return Подписанный документ
     */
    public String signXml(String xml, PrivateKey privateKey, Certificate cert, String encoding)
            throws ParserConfigurationException, SAXException, IOException, XMLSecurityException, TransformerException {
        // The string is encoded with the given encoding before parsing, and the result is
        // serialized and decoded back with the same encoding.
        Document doc = parse(xml.getBytes(encoding));
        sign(doc, privateKey, cert);
        return new String(serialize(doc, encoding), encoding);
    }

    /**
     * Подписывает XML-файл и записывает результат в outFileName
     */
    public boolean signXmlFile(String fileName, final String outFileName, PrivateKey privateKey, Certificate cert)
            throws ParserConfigurationException, SAXException, IOException, XMLSecurityException, TransformerException, PrivilegedActionException {
        Document doc = parse(FileUtils.readFileData(fileName));
        sign(doc, privateKey, cert);
        // Output uses the encoding declared in the input file, or UTF-8 when it has no
        // declaration.
        final byte[] signedXml = serialize(doc, doc.getXmlEncoding() == null ? "UTF-8" : doc.getXmlEncoding());
        // Only the write runs privileged here; the read went through FileUtils, which has its own
        // privileged block.
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            public Object run() throws IOException {
                OutputStream out = new FileOutputStream(outFileName);
                try {
                    out.write(signedXml);
                } finally {
                    out.close();
                }
                return null;
            }
        });
        // Every failure throws, so this method returns true or nothing.
        return true;
    }

    /**
     * Проверяет подпись документа на сертификате из его KeyInfo
     *
     * @return true если подпись верна, false если неверна или ее нет
     */
    public boolean verifyXml(String xml, String encoding)
            throws ParserConfigurationException, SAXException, IOException, XMLSecurityException {
        // The result depends only on the certificate in the document's own KeyInfo; no key is
        // passed in.
        return verify(parse(xml.getBytes(encoding)));
    }

    public boolean verifyXmlFile(String fileName)
            throws ParserConfigurationException, SAXException, IOException, XMLSecurityException, PrivilegedActionException {
        return verify(parse(FileUtils.readFileData(fileName)));
    }

    private Document parse(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS in verify and for the XML-DSig
        // library to find its elements.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private byte[] serialize(Document doc, String encoding) throws TransformerException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The identity transformer copies the tree as is; the encoding property sets both the
        // bytes written and the XML declaration.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    private void sign(Document doc, PrivateKey privateKey, Certificate cert) throws XMLSecurityException {
        // Key algorithm names are upper-cased before comparison with the two GOST names from
        // SignatureRoutine; any other key gets RSA-SHA1.
        String algorithm = privateKey.getAlgorithm().toUpperCase();
        boolean gost = algorithm.equals(SignatureRoutine.GOST_ALGORITHM_ECGOST3410) || algorithm.equals(SignatureRoutine.GOST_ALGORITHM_ECGOST34310);
        XMLSignature signature = new XMLSignature(doc, "",
                gost ? GOST_SIGNATURE_URI : XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1,
                Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        // The signature element becomes the last child of the root before signing, so the
        // enveloped-signature transform can exclude it from the digest.
        doc.getDocumentElement().appendChild(signature.getElement());
        Transforms transforms = new Transforms(doc);
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
        // Reference URI "" covers the whole document; the digest is GOST for GOST keys and SHA-1
        // otherwise.
        signature.addDocument("", transforms, gost ? GOST_DIGEST_URI : Constants.ALGO_ID_DIGEST_SHA1);
        // cert must be an X509Certificate; it is embedded in KeyInfo for verify to read back.
        signature.addKeyInfo((X509Certificate) cert);
        signature.sign(privateKey);
    }

    private boolean verify(Document doc) throws XMLSecurityException {
        // Only the first Signature element in the XML-DSig namespace is checked, wherever it sits
        // in the document.
        NodeList signatures = doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature");
        if (signatures.getLength() == 0) {
            return false;
        }
        XMLSignature signature = new XMLSignature((Element) signatures.item(0), "");
        X509Certificate cert = signature.getKeyInfo().getX509Certificate();
        // No certificate in KeyInfo gives false; otherwise the signature is checked against that
        // certificate's public key.
        return cert != null && signature.checkSignatureValue(cert);
    }
}
