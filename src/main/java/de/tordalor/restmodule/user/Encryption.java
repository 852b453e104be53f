/*
 * Makes random URL-safe text for tokens and salts, and derives password hashes with PBKDF2. User
 * stores the salt, the hash and the HashAlgorithm constant together, so a stored hash is checked
 * again with the iteration count it was made with.
 */
package de.tordalor.restmodule.user;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.RequiredArgsConstructor;

public final class Encryption {
  private static final SecureRandom RANDOM = new SecureRandom();

  private Encryption() {}

  public static String generateToken() {
    // 32 random bytes become 43 Base64 characters without padding.
    return randomText(32);
  }

  public static String generateSalt() {
    return randomText(16);
  }

  /** Slow on purpose, so that guessing a password from its hash takes long. */
  public static String hash(String password, String salt, HashAlgorithm algorithm) {
    // The salt is decoded with the same URL-safe alphabet that generateSalt encodes with. 256 is
    // the key length in bits, which gives 32 bytes and 43 characters.
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getUrlDecoder().decode(salt), algorithm.iterations, 256);
    try {
      byte[] hash = SecretKeyFactory.getInstance(algorithm.keyFactory).generateSecret(spec).getEncoded();
      return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    } catch (GeneralSecurityException exception) {
      throw new IllegalStateException(exception);
    }
  }

  private static String randomText(int bytes) {
    byte[] random = new byte[bytes];
    RANDOM.nextBytes(random);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
  }

  @RequiredArgsConstructor
  public enum HashAlgorithm {
    PBKDF2_SHA256("PBKDF2WithHmacSHA256", 210_000);

    public static final HashAlgorithm CURRENT = PBKDF2_SHA256;

    private final String keyFactory;
    private final int iterations;
  }
}
