/*
 * Shared helpers behind the RSA and SM4 script functions. Each builds a key from text, and run
 * either encrypts UTF-8 text to Base64 or decrypts Base64 back to UTF-8 text. Every failure is
 * wrapped in an IscBizException that names the algorithm.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * RSA、SM4 加解密脚本函数的共用实现：密钥与密文为 Base64 文本，明文为 UTF-8 文本。
 */
class CryptoUtil {
	/**
	 * SM4 ciphers are taken from this provider instance directly rather than looked up by provider
	 * name.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	static String rsa(int mode, String key, String text) {
		try {
			// The MIME decoder skips line breaks and other non-Base64 characters, so keys pasted
			// with wrapped lines still decode.
			byte[] k = Base64.getMimeDecoder().decode(key);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			// Encrypt mode expects an X.509 public key; any other mode expects a PKCS#8 private
			// key.
			Key rsaKey = mode == Cipher.ENCRYPT_MODE ? factory.generatePublic(new X509EncodedKeySpec(k))
					: factory.generatePrivate(new PKCS8EncodedKeySpec(k));
			return run(Cipher.getInstance("RSA/ECB/PKCS1Padding"), mode, rsaKey, text);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw fail("RSA", e);
		}
	}

	static String sm4(int mode, String key, String text) {
		try {
			// A 32-character key is read as hex, giving 16 bytes. Any other key uses its UTF-8
			// bytes, so a 16-character ASCII key also gives 16 bytes.
			byte[] k = key.length() == 32 ? Hex.decode(key) : key.getBytes(StandardCharsets.UTF_8);
			return run(Cipher.getInstance("SM4/ECB/PKCS5Padding", BC), mode, new SecretKeySpec(k, "SM4"), text);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw fail("SM4", e);
		}
	}

	private static String run(Cipher cipher, int mode, Key key, String text) throws GeneralSecurityException {
		cipher.init(mode, key);
		if (mode == Cipher.ENCRYPT_MODE) {
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static IscBizException fail(String algorithm, Exception e) {
		return new IscBizException(String.format(ResManager.loadKDString("%1$s 加解密失败：%2$s", "CryptoUtil_0",
				"isc-iscb-platform-core", new Object[0]), algorithm, e.getMessage()), e);
	}
}
