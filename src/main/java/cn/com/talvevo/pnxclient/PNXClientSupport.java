package cn.com.talvevo.pnxclient;

import cn.com.talvevo.pnxclient.constant.MessageCodeDec;
import cn.com.talvevo.pnxclient.handler.IKeyStoreHandler;

/**
 * Facade over a manager that owns the error state. The error getters and setKeyStoreHandler all
 * delegate to it.
 */
public class PNXClientSupport<T extends BaseManager> {
    
    protected T pnxManager;
    
    public PNXClientSupport(T pnxManager) {
        this.pnxManager=pnxManager;
    }
    
    /**
     * Get ErrorCode ,when return null or String.length = 0,means no error happened.
     * @return
     */
    public String getErrorCode() {
        return pnxManager.getErrorCode();
    }
    
    /**
     * return ErrorMSG
     * @return
     */
    public String getErrorDesc() {
        String ecode = getErrorCode();
        // Returns an empty string, not null, when no code is set, so callers need no null check.
        return  ecode != null && ecode.length() > 0 ? 
                MessageCodeDec.getDec(ecode) : "";
    }
    
    /**
     * Set KeyStoreHandler
     * @param keyStoreHandler
     */
    public void setKeyStoreHandler(IKeyStoreHandler keyStoreHandler) {
        pnxManager.setKeyStoreHandler(keyStoreHandler);
    }
}
