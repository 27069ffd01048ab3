/*
 * Hashing helpers over java.security.MessageDigest, with the algorithm given by name such as
 * "MD5"; an unknown name raises NoSuchAlgorithmException. The messageDigest overloads return
 * uppercase hex, and the digest overloads return the raw bytes. String input is encoded with the
 * platform default charset. main prints the hex digests of four sample strings.
 */
package kz.belsavio.iola.applet.utis;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityManager {

	public String messageDigest(String text, String type) throws NoSuchAlgorithmException {
		String result = "";
		MessageDigest md = MessageDigest.getInstance(type);
		// getBytes() uses the default charset, so non-ASCII text can hash differently on different
		// platforms.
		md.update(text.getBytes());
		for(byte b: md.digest()) {
			// "%02x" pads each byte to two digits, so 0x0a gives "0a" and byte -1 gives "ff"; a
			// 16-byte MD5 result becomes 32 characters.
			result += String.format("%02x", b);
		}
		return result.toUpperCase();

	}
        
        /**
         * Same as the string version, but it hashes the bytes as given, with no charset step.
         */
        public String messageDigest(byte[] certEncoded, String type) throws NoSuchAlgorithmException {
                String result = "";
                MessageDigest md = MessageDigest.getInstance(type);
                md.update(certEncoded);
                for(byte b: md.digest()) {
                        result += String.format("%02x", b);
                }
                return result.toUpperCase();

        }

	public byte[] digest(String text, String type) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(type);
		md.update(text.getBytes());
		return md.digest();
	}

	public byte[] digest(byte[] data, String type) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(type);
		md.update(data);
		return md.digest();
	}

	public static void main (String[] args) throws NoSuchAlgorithmException {
		System.err.println(new SecurityManager().messageDigest("rootrootroot", "MD5"));
		System.err.println(new SecurityManager().messageDigest("rootroot", "MD5"));
		System.err.println(new SecurityManager().messageDigest("guest", "MD5"));
		System.err.println(new SecurityManager().messageDigest("changeit", "MD5"));
	}
}
