/*
 * Base class for the manager classes. It holds the key store handler that the support wrapper
 * injects, and an error code string that stays empty while no error is recorded. Key lookup
 * prefers a `.p12` file and otherwise falls back to the handler, so `setKeyStoreHandler` must run
 * before any lookup that reaches it.
 */
package cn.com.talvevo.pnxclient;

import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.pnxclient.handler.IKeyStoreHandler;
import cn.com.talvevo.pnxclient.util.FileUtil;

import java.io.FileInputStream;
import java.io.InputStream;

public class BaseManager {
    protected IKeyStoreHandler keyStoreHandler;

    private String errorCode = "";

    protected BaseManager() {
    }

    protected void setKeyStoreHandler(IKeyStoreHandler keyStoreHandler) {
        this.keyStoreHandler = keyStoreHandler;
    }

    protected KeyEntry queryKeyEntry(String alias, String pwd) throws Exception {
        KeyEntry keyEntry;
        // The file path is built from the alias with a `.p12` suffix. When that file exists it is
        // loaded with the password, and the handler is not consulted.
        String p12path = FileUtil.buildFilePathByChdir(alias, ".p12");
        if (FileUtil.isFileExist(p12path)) {
            InputStream input = new FileInputStream(p12path);
            keyEntry = FileUtil.loadP12File(input, pwd.toCharArray());
        } else {
            keyEntry = keyStoreHandler.getKeyEntry(alias, pwd);
        }
        return keyEntry;
    }

    protected boolean isHardCard() {
        return keyStoreHandler.getStoreMode().equals("SDKEY");
    }

    protected String getErrorCode() {
        return errorCode;
    }

    protected void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Subclasses override this to clear their own state as well, calling back here for the error
     * code.
     */
    protected void reset() {
        errorCode = "";
    }
}
