/*
 * Stand-in for the crypto library's CMS generator: BouncyCastle's generator (relocated to
 * BaseCMSSignedDataGenerator) with the GOST 34.11 digest named as the library names it.
 */
package kz.iola.jce.provider.cms;

public class CMSSignedDataGenerator extends org.bouncycastle.cms.CMSSignedDataGenerator {

    public static final String DIGEST_GOST3411_GT = DIGEST_GOST3411;
}
