package com.evberel.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes a Serializable object encrypted with a key, and reads it back with the same key. The AES
 * key is the SHA-256 hash of the key text; each write uses a new random IV. The stream holds the
 * IV and then the AES/GCM cipher text of the object's serialized form, each as a byte array.
 */
public final class EncryptedSerialization {

	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private EncryptedSerialization() {
	}

	public static void writeObject(Object obj, ObjectOutputStream oos, String key) throws IOException {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ObjectOutputStream objectOut = new ObjectOutputStream(plain);
		objectOut.writeObject(obj);
		objectOut.close();

		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		oos.writeObject(iv);
		oos.writeObject(cipher(Cipher.ENCRYPT_MODE, key, iv, plain.toByteArray()));
	}

	/**
	 * @throws IOException also when the key is not the one the object was written with
	 */
	public static Object readObject(ObjectInputStream ois, String key) throws IOException, ClassNotFoundException {
		byte[] iv = (byte[]) ois.readObject();
		byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv, (byte[]) ois.readObject());
		ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(plain));
		try {
			return objectIn.readObject();
		} finally {
			objectIn.close();
		}
	}

	private static byte[] cipher(int mode, String key, byte[] iv, byte[] data) throws IOException {
		try {
			byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_BITS, iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException("EncryptedSerialization: " + e.getMessage(), e);
		}
	}
}
