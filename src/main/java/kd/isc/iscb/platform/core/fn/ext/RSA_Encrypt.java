/*
 * Script function that passes its public key and plaintext to CryptoUtil.rsa in encrypt mode and
 * returns Base64 ciphertext.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * RSA_Encrypt(公钥, 明文)：RSA（PKCS#1 填充）加密，公钥与结果均为 Base64 文本。
 */
public class RSA_Encrypt implements NativeFunction {

	@Override
	public String name() {
		return "RSA_Encrypt";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return CryptoUtil.rsa(javax.crypto.Cipher.ENCRYPT_MODE, D.s(args[0]), D.s(args[1]));
	}
}
