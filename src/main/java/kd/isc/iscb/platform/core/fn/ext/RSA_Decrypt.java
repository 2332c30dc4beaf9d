/*
 * Script function that passes its key and ciphertext to CryptoUtil.rsa in decrypt mode and returns
 * the UTF-8 plaintext.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * RSA_Decrypt(私钥, 密文)：RSA（PKCS#1 填充）解密，私钥（PKCS#8）与密文为 Base64 文本。
 */
public class RSA_Decrypt implements NativeFunction {

	@Override
	public String name() {
		return "RSA_Decrypt";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return CryptoUtil.rsa(javax.crypto.Cipher.DECRYPT_MODE, D.s(args[0]), D.s(args[1]));
	}
}
