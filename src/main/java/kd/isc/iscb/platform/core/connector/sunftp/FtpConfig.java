/*
 * Reads FTP connection settings from a configuration DynamicObject once, in the constructor, into
 * a serializable object with getters only. Absent values fall back to defaults: charset to UTF-8,
 * mode to Active, and transfer type to BINARY. A mode or transfer-type string that is present must
 * match an enum constant name exactly, or valueOf throws IllegalArgumentException. The connection
 * timeout is not read from the configuration.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ftp.util.FtpMode;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class FtpConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum TransferType {
		BINARY, ASCII, EBCDIC
	}

	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final Charset charset;
	private final FtpMode mode;
	/**
	 * The -1 initializer is always replaced, because the constructor sets 15000.
	 */
	private int connectionTimeout = -1;
	private final TransferType transferType;
	private final String privateKeyPath;
	private final String passphrase;

	public FtpConfig(DynamicObject cfg) {
		super();
		this.host = D.s(cfg.get("server_ip"));
	    this.port = D.i(cfg.get("server_port"));
	    this.user = D.s(cfg.get("user"));
	    this.password = D.s(cfg.get("newpwd"));
	    this.charset = getCharset(cfg);
        // attr9 holds the mode name and attr7 the transfer-type name. Blank values keep the
        // defaults set just before each check.
        String modeStr = D.s(cfg.get("attr9"));
        FtpMode mode = FtpMode.Active;
        if (!StringUtil.isEmpty(modeStr)) {
            mode = FtpMode.valueOf(modeStr);
        }
        this.mode = mode;
        TransferType transferType = TransferType.BINARY;
        String transferTypeStr = D.s(cfg.get("attr7"));
        if (!StringUtil.isEmpty(transferTypeStr)) {
            transferType = TransferType.valueOf(transferTypeStr);
        }
        this.transferType = transferType;
        this.connectionTimeout = 15000;
        // The private key path is read from attr5 and its passphrase from attr_e1.
        this.privateKeyPath = D.s(cfg.get("attr5"));
        this.passphrase = D.s(cfg.get("attr_e1"));
	}

	/**
	 * A blank charset setting yields UTF-8. Otherwise Charset.forName resolves the name and throws
	 * if the name is illegal or not supported.
	 */
	public static Charset getCharset(DynamicObject cfg) {
		String charsetStr = D.s(cfg.get("charset"));
        Charset charset = StandardCharsets.UTF_8;
        if(!StringUtil.isEmpty(charsetStr)) {
        	charset = Charset.forName(charsetStr);
        }
        return charset;
	}

	public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public Charset getCharset() {
    	if(charset == null) {
    		return StandardCharsets.UTF_8;
    	}
    	
        return charset;
    }

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public TransferType getTransferType() {
		return transferType;
	}

	public FtpMode getMode() {
		return mode;
	}

	public String getPrivateKeyPath() {
		return privateKeyPath;
	}

	public String getPassphrase() {
		return passphrase;
	}
}
