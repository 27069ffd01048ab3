package kz.belsavio.iola.applet;

/**
 * хранилище констант
 *
 */
public interface MainAppletConstants {
	
	static final int PROP_IINNAME_STR = 1;
	static final int PROP_BINNAME_STR = 2;
	static final int PROP_COMMONNAME_STR = 3;
	static final int PROP_GIVENNAME_STR = 4;
	static final int PROP_COMPANYNAME_STR = 5;
	static final int PROP_EMAIL_STR = 6;
	static final int PROP_COUNTRYNAME_STR = 7;
	static final int PROP_STATENAME_STR = 8;
	static final int PROP_CITYNAME_STR = 9;

    // Определим константы, используемые в коде для 
    // указания типа хранилища сертификатов и ключей.
    static final int IolaFileStore = 1;
    static final int REGISTRY = 3;
    static final int ETOKEN = 4;
    static final int KZIDCARD = 6;
    static final int KAZTOKEN = 7;    
    static final int TUMARBIN = 16;
    static final int PKCS12 = 17;
    
    // Определим префикс для KazToken.
    static final String KZTKN_PREFIX = "DigiFlow LLP. KAZTOKEN";
}
