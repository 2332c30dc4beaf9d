/*
 * Decrypts Base64 SM4 ciphertext for scripts by passing key args[0] and ciphertext args[1] to
 * CryptoUtil.sm4 in DECRYPT_MODE, the inverse of SM4Encrypt.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * SM4Decrypt(密钥, 密文)：SM4 解密，密文为 Base64 文本。
 */
public class SM4Decrypt implements NativeFunction {

	@Override
	public String name() {
		return "SM4Decrypt";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return CryptoUtil.sm4(javax.crypto.Cipher.DECRYPT_MODE, D.s(args[0]), D.s(args[1]));
	}
}
