/*
 * Stand-in for the maker's Safe (com.alvator.arch.safe): real decryption in the
 * format of "openssl enc -aes-256-cbc -pbkdf2 -iter 10000 -md sha256 -pass pass:KEY",
 * that is "Salted__", an 8-byte salt, then the cipher text; key and IV come from
 * PBKDF2-HMAC-SHA256 of KEY and the salt.
 */
package com.alvator.arch.safe;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Safe {

  private static final byte[] MAGIC = "Salted__".getBytes();

  public static byte[] decrypt(byte[] data, String key) throws GeneralSecurityException {
    if (data.length < 16 || !Arrays.equals(MAGIC, Arrays.copyOf(data, 8))) {
      throw new GeneralSecurityException("Not an encrypted password");
    }
    byte[] salt = Arrays.copyOfRange(data, 8, 16);
    SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
    byte[] keyIv = f.generateSecret(new PBEKeySpec(key.toCharArray(), salt, 10000, 48 * 8)).getEncoded();
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"),
        new IvParameterSpec(keyIv, 32, 16));
    return c.doFinal(data, 16, data.length - 16);
  }
}
