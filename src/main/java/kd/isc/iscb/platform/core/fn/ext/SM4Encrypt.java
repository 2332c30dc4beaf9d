/*
 * Encrypts text with SM4 for scripts by passing key args[0] and plaintext args[1] to
 * CryptoUtil.sm4 in ENCRYPT_MODE; SM4Decrypt with the same key reverses the result.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * SM4Encrypt(密钥, 明文)：SM4（ECB，PKCS#5 填充）加密，密钥为 16 个字符或 32 位十六进制，结果为 Base64 文本。
 */
public class SM4Encrypt implements NativeFunction {

	@Override
	public String name() {
		return "SM4Encrypt";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return CryptoUtil.sm4(javax.crypto.Cipher.ENCRYPT_MODE, D.s(args[0]), D.s(args[1]));
	}
}
