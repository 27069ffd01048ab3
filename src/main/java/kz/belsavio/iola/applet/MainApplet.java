/*
 * Exposes key-store, certificate, signing and smart-card operations to a hosting web page through
 * public applet methods, and reports back to page scripts through a JSObject handle. init sets up
 * the page handle, language, look and feel, security provider and dialogs, then calls the page
 * function AppletIsReady. Most store-based methods delegate to a lazily created
 * MainAppletImplementation or to KeyStoreRoutine, PKCSRoutine, XMLRoutine or SignatureRoutine,
 * passing the shared password field set through setPassword. Most of them log failures and return
 * null, false or -1 instead of throwing. Card methods run inside AccessController.doPrivileged
 * blocks, open a Kaztoken or KZIdCard session and, for several of them, turn a wrong-PIN error
 * into a message exception.
 */
package kz.belsavio.iola.applet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import kz.iola.jce.provider.IolaProvider;
import kz.iola.jce.provider.TumarBinStore;
import kz.iola.jce.provider.util.TumarBinStoreUtils;
import kz.iola.util.encoders.Base64;
import kz.fentabex.iola.exception.AppletException;
import kz.fentabex.iola.exception.GeneralException;
import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.exception.KZIDCardException;
import kz.fentabex.iola.exception.KaztokenException;
import kz.fentabex.iola.pcsc.KZIdCard;
import kz.fentabex.iola.pcsc.Kaztoken;
import kz.fentabex.iola.pcsc.XMLSigner;
import kz.belsavio.iola.applet.gui.DialogsManager;
import kz.belsavio.iola.applet.gui.FileChooser;
import kz.belsavio.iola.applet.gui.PasswordFrame;
import kz.belsavio.iola.applet.utis.FileUtils;

import netscape.javascript.JSObject;

/**
 * Page-facing entry point; holds per-applet state (selected paths, password, callback names,
 * lazily built helpers) that the public methods read between calls from the page.
 */
public class MainApplet extends JApplet {

    /**
     * Last directory approved in the directory chooser. It is kept across calls, so a cancelled
     * dialog returns the previous choice, or null if nothing was ever approved.
     */
    private String selectedDir = null;
    /**
     * Fallback store path that loadPropDoc uses when it is given an empty storePath.
     */
    private String p12fileName = null;
    private DialogsManager dialogsManager = null;
    private PasswordFrame passwordFrame = null;
    private SystemInfo systemInfo = null;
    /**
     * Page window handle assigned in init; javaScriptCall dereferences it, so page callbacks only
     * work after init has run.
     */
    private JSObject jsObject = null;
    /**
     * Profile folder found during init; stays null when no matching folder exists or the lookup
     * threw.
     */
    private String currentDirectory = null;
    /**
     * Returned by getFileExtension only when the fileExtension applet parameter is absent or
     * empty.
     */
    private String fileExtension = null;
    // JS callback function
    private String jsCallbackFunction = "setSelectedPath";
    /**
     * Page function called with an empty argument array when loadPropDoc cannot read or validate
     * certificate fields.
     */
    private String jsFailCallbackFunction = "readDNsByAppletFail";
    /**
     * Password shared by the signing, verification and certificate methods that take no password
     * argument; it starts empty until setPassword is called.
     */
    private String password = "";
    /**
     * Created on the first getImplementation call and reused afterwards.
     */
    private MainAppletImplementation implementation;

    /**
     * Initialization method that will be called after loading the parameters
     */
    @Override
    public void init() {
        System.err.println("==================");
        System.err.println("Softkey-Kazakhstan");
        System.err.println("==================");
        // create reference to browser window DOM through JSObject
        jsObject = JSObject.getWindow(this);
        // A look-and-feel failure is only printed; initialization continues with the default look.
        try {
            // set system look and feel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        // Language is taken from the applet parameter before the password frame and file chooser
        // are created.
        ProgramSettings.getInstance().setLanguage(getParameter("language"));
        try {
            // A failing profile-folder search is only printed, leaving currentDirectory null.
            currentDirectory = getTumarBinProfileFolder();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        IolaProvider provider = new IolaProvider();
        // Security.addProvider appends the provider to the end of the JCA list, and returns -1
        // without adding it if a provider with the same name is already installed.
        Security.addProvider(provider);
        passwordFrame = new PasswordFrame();
        passwordFrame.init(this);
        // Builds the DialogsManager, and with it the chooser frame, now but keeps the frame hidden
        // until showFileChooser is called.
        initFileChooser();
        // Last step, so the page is told the applet is ready only after the provider and dialogs
        // exist; null means no arguments are passed.
        javaScriptCall("AppletIsReady", null);
    }
    
    /**
     * Stores the path that loadPropDoc falls back to when called with an empty store path.
     */
    public void setP12FileName(String fileName) {
        this.p12fileName = fileName;
    }
    
    public String getP12FileName() { return this.p12fileName; }

    /**
     * Initialize FileChooser dialog
     */
    private void initFileChooser() {
        // getDialogsManager creates the manager on first use, so this call is what builds the
        // chooser frame during init.
        JFrame fc = getDialogsManager().getFrameFileChooser();
        fc.setVisible(false);
    }

    /**
     * Show "Open file" dialog
     *
     * @param jsCallbackFunction string variable will be used as callback function from JavaScript
     */
    public void showFileChooser(String jsCallbackFunction) {
        // The name is stored so that getJsCallbackFunction can report which page function should
        // receive the selection.
        this.jsCallbackFunction = jsCallbackFunction;
        JFrame fc = getDialogsManager().getFrameFileChooser();
        fc.setVisible(true);
    }

    /**
     * Show pin/password frame
     *
     * @param functionType function type passed to the password frame
     */
    public void showPasswordFrame(String functionType) {
        // The function type is set before the frame is shown, so the frame knows which operation
        // the entered PIN or password is for.
        passwordFrame.setFunctionType(functionType);
        passwordFrame.setVisible(true);
    }

    /**
     * Show "Select Directory" dialog
     *
     * @return selected directory
     */
    public String showDialogDirectoryChooser() {
        // The chooser is fetched twice from the same manager; the result is only read back from
        // the first reference.
        FileChooser fileChooser = getDialogsManager().getFileChooser();
        int returnVal = getDialogsManager().getFileChooser().showOpenDialog(this);
        // Only an approved selection replaces selectedDir; cancelling keeps and returns whatever
        // was chosen before.
        if (returnVal == FileChooser.APPROVE_OPTION) {
            selectedDir = fileChooser.getSelectedFile().getPath();
        }
        return selectedDir;
    }

    /**
     * Returns the notBefore parameter of certificate validity.
     *
     */
    public String getNotBefore(int storeType, String storePath, int tumarBinIndex) {
		// Chooses the certificate source from storeType: PKCS12 stores are opened with the shared
		// password field, and TumarBIN stores are read whole from disk and indexed by
		// tumarBinIndex. Any exception is logged and the result stays null.
		String ret = null;
		try {
			Date date = null;
			TumarBinStoreUtils tbsu = new TumarBinStoreUtils();
			if (storeType == MainAppletConstants.PKCS12) {
				date = getCertificateFromP12(storeType, storePath, password).getNotBefore();
			} else if (storeType == MainAppletConstants.TUMARBIN) {
				TumarBinStore tbs = new TumarBinStore(FileUtils.getBytesFromFile(storePath));
				date = tbs.getX509Certificate(tumarBinIndex).getNotBefore();
			} else {
				System.err.println("Unknown key store type");
			}
			// The date is turned into text by TumarBinStoreUtils.parseDateToString.
			ret = tbsu.parseDateToString(date);

		} catch (Exception ex) {
			Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
		}
		return ret;
	}

    /**
     * Returns the notAfter parameter of certificate validity.
     *
     */
    public String getNotAfter(int storeType, String storePath, int tumarBinIndex) {
		// Works the same way as getNotBefore but reads the end of the validity period; failures
		// are logged and give null.
		String ret = null;
		try {
			Date date = null;
			TumarBinStoreUtils tbsu = new TumarBinStoreUtils();
			if (storeType == MainAppletConstants.PKCS12) {
				date = getCertificateFromP12(storeType, storePath, password).getNotAfter();
			} else if (storeType == MainAppletConstants.TUMARBIN) {
				TumarBinStore tbs = new TumarBinStore(FileUtils.getBytesFromFile(storePath));
				date = tbs.getX509Certificate(tumarBinIndex).getNotAfter();
			} else {
				System.err.println("Unknown key store type");
			}
			ret = tbsu.parseDateToString(date);

		} catch (Exception ex) {
			Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
		}
		return ret;
	}

    /**
     * Returns the certificate of the key store entry
     *
     * @param storeType type of keystore
     * @param storePath file name of key store
     * @param password password of key store
     */
    private X509Certificate getCertificateFromP12(int storeType, String storePath, String password) throws KeyStoreException, FileNotFoundException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, PrivilegedActionException {
        // Loads the store through KeyStoreRoutine and returns the certificate stored under the
        // alias that KeyStoreRoutine picks for that store.
        KeyStore store = KeyStoreRoutine.getInstance(this).getStore(storeType, storePath, password);
        String alias = KeyStoreRoutine.getInstance(this).getAlias(store);
        return (X509Certificate) store.getCertificate(alias);
    }

    /**
     * Send back selected directory to main page
     *
     * @param selectedFile selected File from FileChooser dialog
     */
    public void returnSelectedFile1(String selectedFile) {
        // Backslashes are escaped before quotes, so a path such as C:\a"b becomes C:\\a\"b.
        // Escaping in the other order would double the backslash that was just added in front of
        // the quote.
        if (selectedFile != null && !selectedFile.isEmpty()) {
            selectedFile = selectedFile.replace("\\", "\\\\").replace("\"", "\\\"");
        }
        try {
            // Builds a javascript: URL that hands the path to the page's setStorageFolder. A null
            // selectedFile is concatenated as the text null, and a malformed URL is silently
            // ignored.
            getAppletContext().showDocument(new URL("javascript:document.setStorageFolder(\"" + selectedFile + "\")"));
        } catch (MalformedURLException me) {
        }
    }

    /**
     * Check keystore password for correctness by reading the key of the store's alias.
     *
     * @param storeType type of keystore
     * @param storePath file name of key store
     * @param password the keystore password
     *
     * @return True if password is correct
     */
    public boolean checkPassword(int storeType, String storePath, String password) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, PrivilegedActionException {
        // The password counts as correct only if the store loads and the key under its alias can
        // be read with it. Any exception is logged and turned into false, even though the method
        // declares checked exceptions.
        try {
            KeyStore store = KeyStoreRoutine.getInstance(this).getStore(storeType, storePath, password);
            String alias = KeyStoreRoutine.getInstance(this).getAlias(store);
            store.getKey(alias, password.toCharArray());
            return true;
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Call JavaScript function using JSObject with javascript name
     *
     * @param functionName Name of JavaScript function which calls from Java
     *
     * @param arguments Array of arguments to pass to the method. Accepted argument types: primitive type wrappers and String.
     *
     */
    public void javaScriptCall(String functionName, Object arguments[]) {
        // Forwards to JSObject.call; arguments may be null, as in the readiness call from init.
        jsObject.call(functionName, arguments);
    }

    /**
     * Key-generation failures arrive wrapped in PrivilegedActionException. A wrapped
     * GeneralException becomes an AppletException with its top message, prefixed with the
     * localized wrong-PIN text when its top code is VERIFYPIN. Any other wrapped or unwrapped
     * exception is printed or logged, and null is returned.
     */
    public String genKeyAndGetPKCS10ByRDNAndProvType(String RDN, String dn, int storeType, String container, String password, int provType, int keyLen) throws GeneralException {
        String ret = null;
		try {
			ret = PKCSRoutine.getInstance(this).genKeyAndGetPKCS10(RDN, dn, storeType, container, password, provType, keyLen);
		} catch (PrivilegedActionException pae) {
			if (pae.getException() instanceof GeneralException) {
				GeneralException ge = (GeneralException) pae.getException();
				System.err.println(ge.traceBack());
				// The VERIFYPIN name is compared as a string against the exception's top error
				// code.
				if (ge.getTopErrCode().equals(IOLACardException.ICCodes.VERIFYPIN.name()))
					throw new AppletException(ProgramSettings.getInstance().getDictionary("error.kzidcard.wrongpin") + ge.getTopMessage());
				
				throw new AppletException(ge.getTopMessage());
			}
			// Non-GeneralException causes only print their class and message; ret stays null.
			System.err.println(pae.getException().getClass() + ": " + pae.getException().getMessage());
		} catch (Exception ex) {
			Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
		}
		return ret;
    }

    /**
     * Variant that takes an algorithm OID instead of a provider type; any failure is logged and
     * gives null.
     */
    public String genKeyAndGetPKCS10ByRDN(String RDN, String dn, int storeType, String container, String password, String algOid, int keyLen) {
        String ret = null;
        try {
            ret = PKCSRoutine.getInstance(this).genKeyAndGetPKCS10(RDN, dn, storeType, container, password, algOid, keyLen);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Variant without the RDN argument, selecting the algorithm by provider type; any failure is
     * logged and gives null.
     */
    public String genKeyAndGetPKCS10ByDNAndProvType(String dn, int storeType, String container, String password, int provType, int keyLen) {
        String ret = null;
        try {
            ret = PKCSRoutine.getInstance(this).genKeyAndGetPKCS10(dn, storeType, container, password, provType, keyLen);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Variant without the RDN argument, selecting the algorithm by OID; any failure is logged and
     * gives null.
     */
    public String genKeyAndGetPKCS10ByDN(String dn, int storeType, String container, String password, String algOid, int keyLen) {
        String ret = null;
        try {
            ret = PKCSRoutine.getInstance(this).genKeyAndGetPKCS10(dn, storeType, container, password, algOid, keyLen);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Builds the request subject from the separate name and organization fields and selects the
     * algorithm by provider type; any failure is logged and gives null.
     */
    public String genKeyAndGetPKCS10FullAndProvType(String commonName, String middleName, String IIN, String country, String state, String locality, String organization, String BIN, int storeType, String container, String password, int provType, int keyLen) {
        String ret = null;
        try {
            ret = PKCSRoutine.getInstance(this).genKeyAndGetPKCS10(commonName, middleName, IIN, country, state, locality, organization, BIN, storeType, container, password, provType, keyLen);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Same field-by-field subject as the previous method, but the algorithm is selected by OID;
     * any failure is logged and gives null.
     */
    public String genKeyAndGetPKCS10Full(String commonName, String middleName, String IIN, String country, String state, String locality, String organization, String BIN, int storeType, String container, String password, String algOid, int keyLen) {
        String ret = null;
        try {
            ret = PKCSRoutine.getInstance(this).genKeyAndGetPKCS10(commonName, middleName, IIN, country, state, locality, organization, BIN, storeType, container, password, algOid, keyLen);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    public int deleteKey(String uid, int storeType, String container, String password) {
        // -1 stands for failure here, because every exception is logged and replaced by this
        // initial value.
        int ret = -1;
        try {
            ret = PKCSRoutine.getInstance(this).deleteKey(uid, storeType, container, password);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Only IOLACardException is converted, into AppletException, with the localized wrong-PIN
     * prefix when its top code is VERIFYPIN; on success the routine's result is returned
     * unchanged.
     */
    public int installCertificate(String uid, int storeType, String container, String password, String cert) throws AppletException {
        int ret = -1;
        try {
            ret = PKCSRoutine.getInstance(this).installCertificate(uid, storeType, container, password, cert);
        } catch (IOLACardException ex) {
            if (ex.getTopErrCode().equals(IOLACardException.ICCodes.VERIFYPIN.name()))
                throw new AppletException(ProgramSettings.getInstance().getDictionary("error.kzidcard.wrongpin") + ex.getTopMessage());
            
            throw new AppletException(ex.getTopMessage());
        }
        return ret;
    }

    /**
     * Delegated without a catch, so whatever KeyStoreRoutine returns or throws reaches the page
     * directly.
     */
    public String getKeyStores(int storeType) {
        return KeyStoreRoutine.getInstance(this).getKeyStores(storeType);
    }

    public String getKeyUids(int storeType, String storePath) {
        return KeyStoreRoutine.getInstance(this).getKeyUids(storeType, storePath);
    }

    /**
     * Overloads that take no tumarBinIndex use entry 0; all of these sign with the shared password
     * field and return null on any exception.
     */
    public String signBase64Data(String data, int storeType, String storePath) {
        String ret = null;
        try {
            ret = getImplementation().signBase64Data(data, storeType, storePath, 0, password);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Same as the overload above with an explicit TumarBIN entry index.
     */
    public String signBase64Data(String data, int storeType, String storePath, int tumarBinIndex) {
        String ret = null;
        try {
            ret = getImplementation().signBase64Data(data, storeType, storePath, tumarBinIndex, password);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Plain-text counterpart of signBase64Data, using TumarBIN entry 0.
     */
    public String signPlainData(String data, int storeType, String storePath) {
        String ret = null;
        try {
            ret = getImplementation().signPlainData(data, storeType, storePath, 0, password);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    public String signPlainData(String data, int storeType, String storePath, int tumarBinIndex) {
        String ret = null;
        try {
            ret = getImplementation().signPlainData(data, storeType, storePath, tumarBinIndex, password);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Signs the file named by fileName with entry 0 of the store; any failure is logged and gives
     * null.
     */
    public String signFile(String fileName, int storeType, String storePath) {
        String ret = null;
        try {
            ret = getImplementation().signFile(fileName, storeType, storePath, 0, password);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    public String signFile(String fileName, int storeType, String storePath, int tumarBinIndex) {
        String ret = null;
        try {
            ret = getImplementation().signFile(fileName, storeType, storePath, tumarBinIndex, password);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Returns false both for a signature that does not verify and for any exception, so the two
     * cases cannot be told apart by the caller.
     */
    public boolean verifyBase64Data(String data, String signature, int storeType, String storePath) {
        boolean ret = false;
        try {
            ret = getImplementation().verifyBase64Data(data, signature, storeType, storePath, 0, password);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    public boolean verifyBase64Data(String data, String signature, int storeType, String storePath,
            int tumarBinIndex) {
        boolean ret = false;
        try {
            ret = getImplementation().verifyBase64Data(data, signature, storeType, storePath, tumarBinIndex, password);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * File counterpart of verifyBase64Data, using entry 0 and returning false on any exception.
     */
    public boolean verifyFile(String fileName, String signature, int storeType, String storePath) {
        boolean ret = false;
        try {
            ret = getImplementation().verifyFile(fileName, signature, storeType, storePath, 0, password);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    public boolean verifyFile(String fileName, String signature, int storeType, String storePath, int tumarBinIndex) {
        boolean ret = false;
        try {
            ret = getImplementation().verifyFile(fileName, signature, storeType, storePath, tumarBinIndex, password);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Signs an XML string with entry 0, using the given character encoding; null on failure.
     */
    public String signXml(String xml, int storeType, String storePath, String encoding) {
        String ret = null;
        try {
            ret = getImplementation().signXml(xml, storeType, storePath, 0, password, encoding);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Unlike the other overloads, tumarBinIndex comes before storePath in this signature, so
     * positional callers from the page must keep that order.
     */
    public String signXml(String xml, int storeType, int tumarBinIndex, String storePath, String encoding) {
        String ret = null;
        try {
            ret = getImplementation().signXml(xml, storeType, storePath, tumarBinIndex, password, encoding);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Writes the signed XML to outFileName; false means either the implementation reported failure
     * or an exception was logged.
     */
    public boolean signXmlFile(String fileName, String outFileName, int storeType, String storePath, int tumarBinIndex) {
        boolean ret = false;
        try {
            ret = getImplementation().signXmlFile(fileName, outFileName, storeType, storePath, tumarBinIndex, password);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    public String getCertificateFromKeyStore(int storeType, String storePath, int tumarBinIndex) {
        String ret = null;
		try {
			// Returns the implementation's textual form of the selected certificate, or null on
			// failure.
			ret = getImplementation().getCertificateFromKeyStore(storeType, storePath, tumarBinIndex, password);
		} catch (Exception ex) {
			Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
		}
		return ret;
	}
    
    public String getDNFromP12File(int storeType, String storePath, int tumarBinIndex) {
		String ret = null;
		try {
			// The subject DN is taken from the certificate through getSubjectDN().toString();
			// despite the name, the store type and index are passed on, so non-PKCS12 stores are
			// handled by the implementation.
			ret = getImplementation().getCertificateFromP12(storeType, storePath, tumarBinIndex, password).getSubjectDN().toString();
		} catch (Exception ex) {
			Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
		}
		return ret;
	}

    public boolean verifyXml(String xml, String encoding) {
        boolean ret = false;
        try {
            // Verification needs no store or password; the routine is a plain singleton without an
            // applet reference.
            ret = XMLRoutine.getInstance().verifyXml(xml, encoding);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    public boolean verifyXmlFile(String fileName) {
        boolean ret = false;
        try {
            ret = XMLRoutine.getInstance().verifyXmlFile(fileName);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    public String createPkcs7(String data, String absoluteStorePath, boolean attached, int storeType, int tumarBinIndex) {
        String ret = null;
        try {
            // The static createPkcs7 gets the shared password field; attached selects whether the
            // data is embedded in the result.
            ret = SignatureRoutine.createPkcs7(data, absoluteStorePath, password, attached, storeType, tumarBinIndex);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    public boolean verifyPkcs7(String dataToVerify, String signToVerify) {
        boolean ret = false;
        try {
            ret = SignatureRoutine.verifyPkcs7(dataToVerify, signToVerify);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Returns the certIndex-th certificate of a PKCS#7 signature as Base64 of its DER encoding. On
     * any failure the stack trace is printed and an empty string, not null, is returned.
     */
    public String getCertificateFromPKCS7(String sign, int certIndex) {
        try {
            return new String(Base64.encode(SignatureRoutine.getInstance().getX509CertificateFromPkcs7(sign, certIndex).getEncoded()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Get info about all key pairs in TumarBIN keystore;
     */
    public String getTumarBinKeyPairListInfo(int storeType, String absoluteStorePath) {
        String ret = null;
        try {
            // Delegates listing of TumarBIN key pairs to the implementation; null on failure.
            ret = getImplementation().getTumarBinKeyPairListInfo(storeType, absoluteStorePath);
        } catch (Exception ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Get default TumarBIN profile folder
     */
    public String getTumarBinProfileFolder() throws PrivilegedActionException {
        // Runs the folder search with the applet's own privileges, so file system access is not
        // limited by the calling page script.
        return doPrivilegedCheckDirectory();
    }

    /**
     * Get default TumarBIN profile file
     */
    public String getTumarBinProfileFile() throws PrivilegedActionException {
    	// Looks for the profile file only when a profile folder was found; otherwise null.
    	String folder = getTumarBinProfileFolder();
    	if (folder != null)
    		return doPrivilegedCheckFile(folder);
    	
    	return null;
    }
    
    private String doPrivilegedCheckDirectory() throws PrivilegedActionException {
		// Searches the immediate subdirectories of user.dir, then those of user.home, and for each
		// non-hidden home subdirectory its own child directories. The first absolute path
		// containing the marker text wins, following File.listFiles order, which has no guaranteed
		// sorting. Because the whole absolute path is tested, a marker inside user.dir itself
		// makes its first listed subdirectory match.
		return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				File userDir[] = new File(System.getProperty("user.dir")).listFiles();
				for (int i = 0; i < userDir.length; i++) {
					if (userDir[i].isDirectory()) {
						if (userDir[i].getAbsolutePath().contains("TumarCSP")) {
							return userDir[i].getAbsolutePath();
						}
					}
				}
				// The home check runs per entry before that entry's children are searched, so a
				// matching child of an earlier listed entry wins over a matching top-level entry
				// listed later.
				File userHome[] = new File(System.getProperty("user.home")).listFiles();
				for (int i = 0; i < userHome.length; i++) {
					if (userHome[i].isDirectory()) {
						if (userHome[i].getAbsolutePath().contains("TumarCSP")) {
							return userHome[i].getAbsolutePath();
						}
					}
					// universal folder search with one depth;
					if (!userHome[i].isHidden() && userHome[i].isDirectory()) {
						File childDirList[] = userHome[i].listFiles();
						// listFiles returns null for a directory that cannot be read, so that
						// directory is skipped instead of stopping the search.
						for (int j = 0; childDirList != null && j < childDirList.length; j++) {
							if (childDirList[j].isDirectory()) {
								if (childDirList[j].getAbsolutePath().contains("TumarCSP")) {
									return childDirList[j].getAbsolutePath();
								}
							}
						}
					}
				}
			// No match anywhere gives null, which getTumarBinProfileFile treats as no profile.
			return null;
		}});
	}
    
    private String doPrivilegedCheckFile(final String folder) throws PrivilegedActionException {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				if (folder != null) {
					File file = new File(folder);
					File[] listFile = file.listFiles();
					// The expected path is built as folder, separator, and the fixed file name,
					// then compared to each plain file's absolute path ignoring case. The path
					// returned keeps the casing found on disk.
					String tempStr = folder + File.separator + "USER_NCA.bin";
					for (int i = 0; i < listFile.length; i++) {
						if (!listFile[i].isDirectory()) {
							if (listFile[i].getAbsolutePath().equalsIgnoreCase(tempStr)) {
								return listFile[i].getAbsolutePath();
							}
						}
					}
				}
			return null;
		}});
	}
    
    /**
     * Set password for signing and encrypting
     */
    public void setPassword(String password) {
        // Later calls to the store-based signing, verification and certificate methods use this
        // value instead of taking a password argument.
        this.password = password;
    }

    /**
     * Get current password
     */
    public String getPassword() {
        return password;
    }
    
	/**
	 * propDocName is one of the MainAppletConstants PROP_ values and selects which certificate
	 * field is extracted; failures are logged and give null.
	 */
	public String extractPropDoc(int storeType, String storePath, int tumarBinIndex, int propDocName) throws KeyStoreException {
		String ret = null;
		try {
			ret = getImplementation().extractPropDoc(storeType, storePath, tumarBinIndex, password, propDocName);
		} catch (Exception ex) {
			Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
		}
		return ret;
	}

	public boolean changePassword(int storeType, String storePath, String oldPassword, String newPassword) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, IOException, CertificateException, FileNotFoundException, javax.security.cert.CertificateException, PrivilegedActionException {
		// Only the store file is changed; the shared password field keeps its old value until
		// setPassword is called.
		return KeyStoreRoutine.getInstance(this).changePasswords(storeType, storePath, oldPassword, newPassword);
	}
    
    public String getKeyId(String certRequest) {
    	// Delegated without a catch, so exceptions reach the page.
    	return getImplementation().getKeyId(certRequest);
    }
    
    public void updateLanguage(String language) {
    	// The language is stored first so that the manager, created here if it does not exist yet,
    	// refreshes its texts in the new language.
    	ProgramSettings.getInstance().setLanguage(language);
    	getDialogsManager().updateLanguage();
    }

    /**
     * Created on first call and reused afterwards, so every dialog shares one manager bound to
     * this applet.
     */
    public DialogsManager getDialogsManager() {
        if (dialogsManager == null)
            dialogsManager = new DialogsManager(this);
        return dialogsManager;
    }

    public SystemInfo getSystemInfo() {
        if (systemInfo == null)
            systemInfo = new SystemInfo();
        return systemInfo;
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    public String getFileExtension() {
        // A non-empty applet parameter always takes precedence over the field.
        if (getParameter("fileExtension") != null && !getParameter("fileExtension").isEmpty()) {
            return getParameter("fileExtension");
        }
        return fileExtension;
    }

    public String getJsCallbackFunction() {
        return jsCallbackFunction;
    }
    
    public void loadPropDoc(int storeType, String storePath, int tumarBinIndex) {
    	String iin = "";
		String firstName = "";
		String lastName = "";
		String middleName = "";
		String bin = "";
		String companyName = "";
		String email = "";
		
		// An empty path falls back to the name set through setP12FileName.
		if (storePath.isEmpty()) {
			storePath = p12fileName;
		}

		try {
			iin = extractPropDoc(storeType, storePath, tumarBinIndex, MainAppletConstants.PROP_IINNAME_STR);
			// Keeps the text after the last IIN marker, for example IIN123456789012 gives
			// 123456789012. A null field throws NullPointerException and ends up in the catch
			// below.
			iin = iin.substring(iin.lastIndexOf("IIN") + 3);

			lastName = extractPropDoc(storeType, storePath, tumarBinIndex, MainAppletConstants.PROP_COMMONNAME_STR);
			// The common name is split at its last space: SMITH JOHN gives SMITH here and JOHN
			// below, and A B C gives A B and C. A name without a space makes substring(0, -1)
			// throw, which leads to the error dialog.
			lastName = lastName.substring(0, lastName.lastIndexOf(" "));

			firstName = extractPropDoc(storeType, storePath, tumarBinIndex, MainAppletConstants.PROP_COMMONNAME_STR);
			firstName = firstName.substring(firstName.lastIndexOf(" ") + 1);

			middleName = extractPropDoc(storeType, storePath, tumarBinIndex, MainAppletConstants.PROP_GIVENNAME_STR);

			email = extractPropDoc(storeType, storePath, tumarBinIndex, MainAppletConstants.PROP_EMAIL_STR);

			bin = extractPropDoc(storeType, storePath, tumarBinIndex, MainAppletConstants.PROP_BINNAME_STR);
			// BIN is optional: it is only stripped of its marker when present, so an absent BIN
			// stays null or empty.
			if (bin != null && !bin.isEmpty())
				bin = bin.substring(bin.lastIndexOf("BIN") + 3);
			
			companyName = extractPropDoc(storeType, storePath, tumarBinIndex, MainAppletConstants.PROP_COMPANYNAME_STR);
		} catch (Exception ex) {
			// Clearing the IIN makes the check below skip the success and validation path after
			// the failure callback has already been sent.
			iin = "";
			JOptionPane.showMessageDialog(this, ProgramSettings.getInstance().getDictionary("error.wrong_input"), "Error", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
			String[] arguments = {};
			javaScriptCall(jsFailCallbackFunction, arguments);
		}

		if (!iin.isEmpty()) {
			// Even fully read fields are checked by the implementation before the page receives
			// them; otherwise the page gets the failure callback.
			if (getImplementation().validateArguments(iin, lastName, firstName, storeType, storePath, bin, companyName, password)) {
				String storeTypeStr = "" + storeType;
				// Fixed argument order for the page function: IIN, last, first and middle name,
				// email, BIN, company, store type as text, path, and the current password.
				String[] arguments = {iin, lastName, firstName, middleName, email, bin, companyName, storeTypeStr, storePath, getPassword()};
				javaScriptCall("readDNsByApplet", arguments);
			} else {
				JOptionPane.showMessageDialog(this, ProgramSettings.getInstance().getDictionary("error.wrong_data_from_cert"), "Error", JOptionPane.ERROR_MESSAGE);
				String[] arguments = {};
				javaScriptCall(jsFailCallbackFunction, arguments);
			}
		}
	}
    
    /*
     * scType:
     * 4  readers with a card other than Kaztoken
     * 6  readers with an ID card
     * 7  Kaztoken readers
     */
    public String getSlotList(int scType) {
    	// Returns the names of readers that have a card present and match scType, joined with a
    	// pipe, or null when none match. A CardException, which can also come from a single
    	// reader's isCardPresent, is logged and ends the scan, returning only the names collected
    	// so far.
    	String sl = null;
        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> lReaders = factory.terminals().list();
            for (CardTerminal terminal : lReaders) {
            	System.out.println(terminal.getName() + " = isPresent = " + terminal.isCardPresent());
                if (terminal.isCardPresent()) {
                    switch (scType) {
                        case MainAppletConstants.ETOKEN:
                        	if (!terminal.getName().startsWith(MainAppletConstants.KZTKN_PREFIX)) {
                        		// First match sets the string; later ones are appended as
                        		// name|name.
                        		sl = sl==null ? terminal.getName() : sl + "|"+terminal.getName();
                        	}
                            break;
                        case MainAppletConstants.KZIDCARD:
                            if (!terminal.getName().startsWith(MainAppletConstants.KZTKN_PREFIX)) {
                            	// ID card readers are additionally probed by reading the IIN; a
                            	// reader whose card gives no IIN is left out.
                            	if (getIINFromIDCard(terminal.getName()) != null) {
                            	sl = sl==null ? terminal.getName() : sl + "|"+terminal.getName();
                            	}
                            }
                            break;
                            
                        case MainAppletConstants.KAZTOKEN:
                        	if (terminal.getName().startsWith(MainAppletConstants.KZTKN_PREFIX)) {
                        		sl = sl==null ? terminal.getName() : sl + "|"+terminal.getName();
                            }
                            break;
                        default:
                            // Printed once for each reader with a card present, since the switch
                            // runs per terminal.
                            System.err.println("Smartcard type is unknown!");
                    }
                }
            }
        } catch (CardException ex) {
            Logger.getLogger(MainApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return sl;
    }
    
    /**
     * Pattern day.month.year hour:minute:second on a 24-hour clock, used for the validity dates in
     * the key listings; the one instance is shared by all calls.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    
    /**
     * A KaztokenException with top code VERIFYPIN is replaced inside the privileged block by a
     * plain Exception carrying a fixed message and the exception's top message, so the caller
     * receives it from ex.getException(). Any other KaztokenException only has its traceback
     * printed, and null is returned.
     */
    public static String signKazToken(final String name, final String password, final String data, final String keyType, final String keyId) throws PrivilegedActionException, Exception {
        String sign = null;
        try {
            sign = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
                public String run() throws KaztokenException, CertificateException, Exception {
                    try {
                        return SignatureRoutine.getInstance().signKazToken(keyType, name, password, data, keyId);
                    } catch (Exception e) {
                        if (e instanceof KaztokenException) {
                            KaztokenException ex = (KaztokenException) e;
                            if (ex.getTopErrCode().equals("VERIFYPIN")) {
                                throw new Exception("Ошибка при подписании!\n Вы ввели неверный пароль!\n Осталось попыток " + ex.getTopMessage());
                            }
                        }
                        // Other failures are rethrown unchanged so that the unwrapping below can
                        // decide whether to print or propagate them.
                        throw e;
                    }
                }
            });
        } catch (PrivilegedActionException ex) {
            if (ex.getException() instanceof KaztokenException) {
                System.err.println(((KaztokenException) ex.getException()).traceBack());
            } else {
                throw ex.getException();
            }
        }
        return sign;
    }

    public String signXmlKazToken(final String name, final String password, final String xml, final String keyType, final String keyId)
            throws Exception {
        String sign = null;
        try {
            sign = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
                public String run() throws KaztokenException, CertificateException, KZIDCardException, Exception {
                    Kaztoken kt = null;
                    String sign = null;
                    try {
                        // The XML is signed as UTF-8 bytes, and the signed result is decoded back
                        // as UTF-8.
                        byte[] xmlb = xml.getBytes("UTF-8");
                        kt = new Kaztoken(name, password);
                        XMLSigner signer = new XMLSigner(kt);
                        // Byte.valueOf throws NumberFormatException for a keyId that is not a
                        // number from -128 to 127. A keyType other than RSA or GOST leaves sign
                        // null without an error; the boolean passed to signXML selects GOST when
                        // true.
                        if (keyType.equals("RSA"))
                            sign = new String(signer.signXML(xmlb, Byte.valueOf(keyId), false), "UTF-8");
                        else if (keyType.equals("GOST"))
                            sign = new String(signer.signXML(xmlb, Byte.valueOf(keyId), true), "UTF-8");
                    } catch (Exception e) {
                        if (e instanceof KaztokenException) {
                            KaztokenException ex = (KaztokenException) e;
                            if (ex.getTopErrCode().equals("VERIFYPIN")) {
                                throw new Exception("Ошибка при подписании!\n Вы ввели неверный пароль!\n Осталось попыток " + ex.getTopMessage());
                            }
                        }
                        throw e;
                    } finally {
                        // The token is disconnected in finally, so the session is closed on
                        // success, on failure and when the wrong-PIN exception is thrown.
                        if (kt != null)
                            kt.disconnect();
                    }
                    return sign;
                }
            });
        } catch (PrivilegedActionException ex) {
            if (ex.getException() instanceof KaztokenException) {
                System.err.println(((KaztokenException) ex.getException()).traceBack());
            } else {
                throw ex.getException();
            }
        }
        return sign;
    }

    /**
     * Card counterpart of signKazToken: a VERIFYPIN error becomes a message exception that is
     * propagated, other KZIDCardException failures print a traceback and give null.
     */
    public String signKZIDCard(final String name, final String password, final String data, final String signType)
            throws Exception {
        String sign = null;
        try {
            sign = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
                public String run() throws KaztokenException, CertificateException, Exception {
                    try {
                        return SignatureRoutine.getInstance().signKZIDCard(signType, name, password, data);
                    } catch (Exception e) {
                        if (e instanceof KZIDCardException) {
                            KZIDCardException ex = (KZIDCardException) e;
                            if (ex.getTopErrCode().equals("VERIFYPIN")) {
                                throw new Exception("Ошибка при подписании!\n Вы ввели неверный пароль!\n Осталось попыток " + ex.getTopMessage());
                            }
                        }
                        throw e;
                    }
                }
            });
        } catch (PrivilegedActionException ex) {
            if (ex.getException() instanceof KZIDCardException) {
                System.err.println(((KZIDCardException) ex.getException()).traceBack());
            } else {
                throw ex.getException();
            }
        }
        return sign;
    }

    public String signXmlKZIDCard(final String name, final String password, final String xml, final String keyType)
            throws Exception {
        String sign = null;
        try {
            sign = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
                public String run() throws KaztokenException, CertificateException, KZIDCardException, Exception {
                    KZIdCard idCard = null;
                    String sign = null;
                    try {
                        byte[] xmlb = xml.getBytes("UTF-8");
                        idCard = new KZIdCard(name, password);
                        XMLSigner signer = new XMLSigner(idCard);
                        // No key id is passed for the ID card; the key is chosen only by the RSA
                        // or GOST flag, and any other keyType returns null.
                        if (keyType.equals("RSA"))
                            sign = new String(signer.signXML(xmlb, null, false), "UTF-8");
                        else if (keyType.equals("GOST"))
                            sign = new String(signer.signXML(xmlb, null, true), "UTF-8");
                    } catch (Exception e) {
                        if (e instanceof KZIDCardException) {
                            KZIDCardException ex = (KZIDCardException) e;
                            if (ex.getTopErrCode().equals("VERIFYPIN")) {
                                throw new Exception("Ошибка при подписании!\n Вы ввели неверный пароль!\n Осталось попыток " + ex.getTopMessage());
                            }
                        }
                        throw e;
                    } finally {
                        if (idCard != null)
                            idCard.disconnect();
                    }
                    return sign;
                }
            });
        } catch (PrivilegedActionException ex) {
            if (ex.getException() instanceof KZIDCardException) {
                System.err.println(((KZIDCardException) ex.getException()).traceBack());
            } else {
                throw ex.getException();
            }
        }
        return sign;
    }

    /**
     * Produces two lines, GOST first and RSA second, each as type|serial|subject
     * DN|not-before|not-after, read from the card's two certificates.
     */
    public String getKZIDCardKeys(final String name, final String password) throws PrivilegedActionException, Exception {

        String kzIdCardkeys = null;
        try {
            kzIdCardkeys = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
                public String run() throws KZIDCardException, CertificateException, CardException, IOException, Exception {
                    KZIdCard idCard = null;
                    try {
                        idCard = new KZIdCard(name, password);
                        StringBuilder sb = new StringBuilder();
                        // getCertificate(true) supplies the GOST certificate and
                        // getCertificate(false) the RSA one, matching the labels written below.
                        X509Certificate xc = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(idCard.getCertificate(true)));
                        sb.append("GOST|")
                                .append(xc.getSerialNumber())
                                .append("|")
                                .append(xc.getSubjectDN())
                                .append("|")
                                .append(dateFormat.format(xc.getNotBefore()))
                                .append("|")
                                .append(dateFormat.format(xc.getNotAfter()))
                                .append("\n");
                        xc = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(idCard.getCertificate(false)));
                        sb.append("RSA|")
                                .append(xc.getSerialNumber())
                                .append("|")
                                .append(xc.getSubjectDN())
                                .append("|")
                                .append(dateFormat.format(xc.getNotBefore()))
                                .append("|")
                                .append(dateFormat.format(xc.getNotAfter()))
                                .append("\n");
                        return sb.toString();
                    } catch (Exception e) {
                        // Only a wrong PIN is rethrown; any other failure is swallowed here and
                        // the block returns null, so the caller sees null without an exception.
                        if (e instanceof KZIDCardException) {
                            KZIDCardException ex = (KZIDCardException) e;
                            if (ex.getTopErrCode().equals("VERIFYPIN")) {
                                throw new Exception("Ошибка при получении ключей ID-карты!\n Вы ввели неверный пароль!\n Осталось попыток " + ex.getTopMessage());
                            }
                        }
                    } finally {
                        if (idCard != null) {
                            idCard.disconnect();
                        }
                    }
                    return null;
                }
            });
        } catch (PrivilegedActionException ex) {
            if (ex.getException() instanceof KZIDCardException) {
                System.err.println(((KZIDCardException) ex.getException()).traceBack());
            } else {
                throw ex.getException();
            }
        }
        return kzIdCardkeys;
    }

    /**
     * Lists every GOST key and then every RSA key on the token, one line each, in the same format
     * as the ID card listing plus a trailing |id that signXmlKazToken accepts as keyId.
     */
    public String getKazTokenKeys(final String name, final String password) throws Exception {

        String kazTokenKeys = null;
        try {
            kazTokenKeys = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
                public String run() throws KaztokenException, CertificateException, Exception {
                    Kaztoken kt = null;
                    StringBuilder sb = null;
                    try {
                        kt = new Kaztoken(name, password);
                        // The builder is created only after the token opens, so a failed
                        // connection gives null, while a later failure other than a wrong PIN
                        // returns the lines built up to that point.
                        sb = new StringBuilder();
                        Map map = kt.getKeyIds();
                        // The map is expected to hold a set of Byte ids under both GOST and RSA; a
                        // missing entry throws, and is handled by the catch like any other non-PIN
                        // error.
                        Set set = (Set) map.get("GOST");
                        Iterator it = set.iterator();
                        while (it.hasNext()) {
                            Byte id = (Byte) it.next();
                            X509Certificate xc = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(kt.getCertificate(id)));
                            sb.append("GOST|")
                                    .append(xc.getSerialNumber())
                                    .append("|")
                                    .append(xc.getSubjectDN())
                                    .append("|")
                                    .append(dateFormat.format(xc.getNotBefore()))
                                    .append("|")
                                    .append(dateFormat.format(xc.getNotAfter()))
                                    .append("|")
                                    .append(id)
                                    .append("\n");
                        }
                        Set set2 = (Set) map.get("RSA");
                        Iterator it1 = set2.iterator();
                        while (it1.hasNext()) {
                            Byte id = (Byte) it1.next();
                            X509Certificate xc = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(kt.getCertificate(id)));
                            sb.append("RSA|")
                                    .append(xc.getSerialNumber())
                                    .append("|")
                                    .append(xc.getSubjectDN())
                                    .append("|")
                                    .append(dateFormat.format(xc.getNotBefore()))
                                    .append("|")
                                    .append(dateFormat.format(xc.getNotAfter()))
                                    .append("|")
                                    .append(id)
                                    .append("\n");
                        }
                    } catch (Exception e) {
                        if (e instanceof KaztokenException) {
                            KaztokenException ex = (KaztokenException) e;
                            if (ex.getTopErrCode().equals("VERIFYPIN")) {
                                throw new Exception("Ошибка при получении ключей Казтокена!\n Вы ввели неверный пароль!\n Осталось попыток " + ex.getTopMessage());
                            }
                        }
                    } finally {
                        if (kt != null)
                            kt.disconnect();
                    }
                    return sb == null ? null : sb.toString();
                }
            });
        } catch (PrivilegedActionException ex) {
            if (ex.getException() instanceof KaztokenException) {
                System.err.println(((KaztokenException) ex.getException()).traceBack());
            } else {
                throw ex.getException();
            }
        }
        return kazTokenKeys;
    }

    /**
     * Opens the card with the fixed password guest just to read the IIN, closing it in finally;
     * any failure is printed and gives null, which getSlotList reads as not an ID card.
     */
    public String getIINFromIDCard(final String terminalName) {
        String iin = null;
        try {
            iin = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
                public String run() throws KZIDCardException {
                    KZIdCard idCard = new KZIdCard(terminalName, "guest");
                    try {
                        return idCard.getIIN();
                    } finally {
                        idCard.disconnect();
                    }
                }
            });
        } catch (PrivilegedActionException ex) {
            if (ex.getException() instanceof KZIDCardException) {
                System.err.println(((IOLACardException) ex.getException()).traceBack());
            } else {
                System.err.println(ex.getException());
            }
        }
        return iin;
    }
    
    /**
     * Lazily created with this applet as its owner and reused by every delegating method.
     */
    public MainAppletImplementation getImplementation() {
    	if (implementation == null)
    		implementation = new MainAppletImplementation(this);
    	return implementation;
    }
        
    /**
     * Only constructs an instance without calling init, so no page handle, provider or dialogs are
     * set up.
     */
    public static void main(String[] args) throws PrivilegedActionException {
        new MainApplet();
    }
}
