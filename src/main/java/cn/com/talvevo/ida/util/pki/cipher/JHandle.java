package cn.com.talvevo.ida.util.pki.cipher;

import javax.crypto.Cipher;

/**
 * The state of an Init/Update/Final operation: a library handle, or the soft library's cipher.
 */
public class JHandle {

	private long handle;

	private Cipher softLibHandle;

	public JHandle(long handle, Cipher softLibHandle) {
		this.handle = handle;
		this.softLibHandle = softLibHandle;
	}

	public long getHandle() {
		return handle;
	}

	public Cipher getSoftLibHandle() {
		return softLibHandle;
	}
}
