/*
 * Encrypts strings to Base64 text and back with AES in CBC mode and PKCS5 padding. The constructor
 * fixes the key and IV once, and encrypt and decrypt each re-initialise the one shared Cipher
 * before they use it. If construction fails, the error is only logged and the fields stay null.
 */
package de.obrario.quickhmi.servercommons;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;

public class AesCipher {
	
	private String transformation = "AES/CBC/PKCS5Padding";
	private String algorithm = "AES";
	private String digestAlgorithm = "MD5";
	private Cipher cipher;
    private SecretKey key;
    private IvParameterSpec iv;

    public AesCipher(byte[] key, byte[] initVector) {
        try {
			// The AES key is the digest of the given key bytes
			MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
			// MD5 yields 16 bytes, so the key is AES-128 whatever the length of the given bytes.
			this.key = new SecretKeySpec(digest.digest(key), algorithm);
			cipher = Cipher.getInstance(transformation);
	        iv = new IvParameterSpec(initVector);
		} catch (Exception e) {
			LogManager.getLogger().error(e.getMessage(), e);
		}
    } 
    
    /**
     * The plain text is encoded as UTF-8. Any failure, including a cipher left null by the
     * constructor, is logged and returns null.
     */
    public final String encrypt(String value) {
    	try {			
	        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
	        byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
	        
	        return Base64.getEncoder().encodeToString(encrypted);
    	} catch (Exception e) {
			LogManager.getLogger().error(e.getMessage(), e);
			return null;
		}    
    }

    /**
     * Unlike encrypt, errors reach the caller, and the decrypted bytes are turned into text with
     * the platform default charset.
     */
    public final String decrypt(String encrypted) throws Exception {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] decoded = Base64.getDecoder().decode(encrypted);
            byte[] decrypted = cipher.doFinal(decoded);
            
            return new String(decrypted);
        } catch (Exception ex) {
            throw ex;
        }
    }
}
