/*
 * Process-wide entry point. It fixes the certificate storage directory, registers the BouncyCastle
 * provider, chooses a key store handler and hands out cached support objects bound to that
 * handler. `getInstance` must first be called with a non-null Android context. `initKeyStore` then
 * picks a hardware-card or storage-area handler. The create methods build each support lazily
 * through reflection and fall back to the storage-area handler when none was set up. Every
 * `initKeyStore` call clears the cached supports, so later create calls bind to the newly chosen
 * handler.
 */
package cn.com.talvevo.pnxclient;

import android.content.Context;
import android.os.Environment;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.mctk.process.PKCS1Signer;
import cn.com.talvevo.mctk.process.PKCS7Signer;
import cn.com.talvevo.pnxclient.auth.AuthAskSupport;
import cn.com.talvevo.pnxclient.auth.AuthenticationSupport;
import cn.com.talvevo.pnxclient.cert.CertSupport;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.handler.HardCardHandler;
import cn.com.talvevo.pnxclient.handler.IKeyStoreHandler;
import cn.com.talvevo.pnxclient.handler.SoftKeyStoreHandler;
import cn.com.talvevo.pnxclient.log.Log;
import cn.com.talvevo.pnxclient.util.CommonUtil;
import cn.com.talvevo.pnxclient.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PNXClientContext {

    /*
     * ================================================
     * Property
     * ================================================
     */
    private static PNXClientContext pnxclientContext = null;

    /** Android Context Environment */
    private Context context;

    /**
     * Only the deprecated setter writes this field. `initKeyStore` takes its mode as an argument
     * and does not read it.
     */
    private String keystoremode;

    /**
     * Shared by every support created afterwards. It stays null until `initKeyStore` runs, which
     * `instantiateSupport` triggers with the default mode when needed.
     */
    private IKeyStoreHandler keyStoreHandler;

    /**
     * Each cached support is returned unchanged by its create method until `reset` clears it at
     * the end of `initKeyStore`.
     */
    private CertSupport certSupport = null;

    private AuthenticationSupport authenticationSupport = null;

    private AuthAskSupport authAskSupport = null;

    private PKCS7Signer pKCS7Signer = null;

    private PKCS1Signer pKCS1Signer = null;

    /*
     * ================================================
     * Constructor
     * ================================================
     */
    private PNXClientContext() {
    }

    /**
     * The instance is created when this nested class is first touched, which happens inside the
     * first `getInstance` call that has a non-null context.
     */
    private static class PNXClientContextHolder {
        static PNXClientContext instance = new PNXClientContext();
    }

    /**
     * On later calls a non-null context replaces the stored one and a null context keeps it. A
     * first call with a null context returns null and creates nothing.
     */
    public static PNXClientContext getInstance(Context context) {
        if (pnxclientContext != null) {
            if (context != null) {
                pnxclientContext.context = context;
            }
        } else {
            if (context == null) {
                return null;
            }
            // The context is stored before `assignStore` because that method reads the storage
            // directories from it.
            pnxclientContext = PNXClientContextHolder.instance;
            
            // set Context
            pnxclientContext.context = context;

            // assign PNXConfigConstant.CACHEDIR
            pnxclientContext.assignStore();

            // Add BouncyCastle Provider
            if (Security.getProvider("BC") == null) {
                // The provider is added only when none named BC is registered, so the JCE lookup
                // finds a single copy.
                Security.addProvider(new BouncyCastleProvider());
            }
        }
        return pnxclientContext;
    }

    /**
     * Certificate Storage Context assignment
     */
    private void assignStore() {
        // `CACHEDIR` is a static value shared with other code. It is set only while null, so
        // whichever directory is chosen first stays in effect.
        if (PNXConfigConstant.CACHEDIR == null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                Log.w("certificate store",
                        "external storage available,certificate store will use the SD card");
                // `getExternalFilesDir(null)` is the app's own directory on external storage. The
                // internal files directory is used when the media is not mounted.
                PNXConfigConstant.CACHEDIR = context.getExternalFilesDir(null)
                        .getPath();
            } else {
                Log.w("certificate store",
                        "external storage is not available, certificate store will use internal storage");
                PNXConfigConstant.CACHEDIR = context.getFilesDir().getPath();
            }
        }
    }

    /**
     * JHard Configuration File Loading.
     */
    private void loadPKIConfig() {
        // The ini path lives under `CACHEDIR`, so `assignStore` must already have run;
        // `getInstance` does this.
        File tocertfile = new File(PNXConfigConstant.CACHEDIR
                + "/pkitool.ini");
        // The asset is copied only when no file exists, so an existing `pkitool.ini` is kept as it
        // is.
        if (!tocertfile.exists()) {
            InputStream fosfrom;
            try {
                fosfrom = context.getAssets().open("pkitool.ini");
                FileUtil.copyFile(fosfrom,tocertfile);
            } catch (FileNotFoundException e) {
               Log.e("loadPKIConfig Exception", e.getMessage());
            } catch (IOException e) {
                Log.e("loadPKIConfig Exception", e.getMessage());
            }
        }
        // The property is set even if the copy failed, in which case it names a path that does not
        // exist.
        System.setProperty("PKIToolConfig", tocertfile.getPath());
    }

    /**
     * Stores the KeyStoreMode; it is not used for initialization.
     * 
     * @param keystoremode
     *                <ul>
     *                <li>SDKEY</li>
     *                <li>STORAGEAREA</li>
     *                </ul>
     */
    @Deprecated
    public void setKeyStoreMode(String keystoremode) {
        this.keystoremode = keystoremode;
    }

    /**
     * Set JHard Password 
     * @param password
     */
    public void setJHardPassword(String password) {
        PKIConstant.setJHardPassword(password);
    }
    
    /**
     * Based on Configuration file, initialize KeyStore
     * 
     * @param keystoremode
     *            Use which Keystore,
     *                <ul>
     *                <li>SDKEY</li>
     *                <li>STORAGEAREA</li>
     *                </ul>
     * @throws PNXClientException
     */
    public synchronized void initKeyStore(String keystoremode)
            throws PNXClientException {
        // A null or empty mode falls back to the default, so `initKeyStore("")` behaves like
        // `initKeyStore("STORAGEAREA")`.
        if (CommonUtil.isEmpty(keystoremode)) {
            Log.w("Empty KeyStoreMode",
                   "KeyStoreMode is empty,will use default Configure. ");
            keystoremode = "STORAGEAREA";
        }
        try {
            if ("SDKEY".equals(keystoremode)) {
                // The configuration is loaded first so the `PKIToolConfig` property is in place
                // before the hardware handler is created and initialized.
                loadPKIConfig();
                keyStoreHandler = new HardCardHandler();
            } else if ("STORAGEAREA".equals(keystoremode)) {
                keyStoreHandler = new SoftKeyStoreHandler();
            } else {
                throw new PNXClientException(
                        "A00000",
                        "unknow keystoremode");
            }
            // The context is handed over before `initialize` so the handler has it during setup.
            keyStoreHandler.setContext(context);
            keyStoreHandler.initialize();
        } catch (PNXClientException e) {
            // Exceptions that already carry a code are rethrown unchanged. Any other exception is
            // wrapped with code A00000.
            Log.e(e.getErrorCode(),e.getErrorDesc());
            throw e;
        } catch (Exception e) {
            Log.e("A00000",
                    "initializ KeyStore fail",e);
            throw new PNXClientException(
                    "A00000", e);
        }finally{
            // This runs on success and on failure, and drops every cached support so the next
            // create call uses the current handler.
            reset();
        }
    }

    /**
     * If keyStoreHandler is null, use the default KeyStoreHandler
     * 
     */
    private void initDefaultKeyStore() {
        // Failures are only logged. Callers continue with whatever handler `initKeyStore` managed
        // to assign, which may be null.
        try {
            this.initKeyStore("STORAGEAREA");
        } catch (PNXClientException e) {
            Log.e(e.getErrorCode(), e.getErrorDesc());
        }
    }

    /**
     * Instantiate Support Object
     * 
     * @param clazz
     *            CertSupport/AuthenticationSupport/AuthAskSupport
     * @return
     */
    private <T> T instantiateSupport(
            Class<? extends PNXClientSupport> clazz) {
        // A support requested before any `initKeyStore` call triggers the storage-area default
        // here.
        if (keyStoreHandler == null) {
            initDefaultKeyStore();
        }
        PNXClientSupport<?> support = null;
        try {
            // `newInstance` needs an accessible no-argument constructor. On a reflection failure
            // the error is logged and null is returned.
            support = clazz.newInstance();
            support.setKeyStoreHandler(keyStoreHandler);
        } catch (InstantiationException e) {
            Log.e("InstantiationException",
                    "Instantiate Support Object Exception", e);
        } catch (IllegalAccessException e) {
            Log.e("IllegalAccessException",
                    "Instantiate Support Object Exception", e);
        }
        // This cast is unchecked. It takes the type of the caller's field, so a mismatch would
        // only surface at the caller.
        return (T) support;
    }

    private <T> T instantiateSupport(
            Class<? extends PNXClientSupport> clazz, Class[] params,Object[] objects) {
        if (keyStoreHandler == null) {
            initDefaultKeyStore();
        }
        PNXClientSupport<?> support = null;
        try {
            // `getConstructor` matches a public constructor with exactly these parameter types.
            // Any failure here or in the call is logged and yields null.
            Constructor<?> constructor = clazz.getConstructor(params);
            support = (PNXClientSupport) constructor.newInstance(objects);
            support.setKeyStoreHandler(keyStoreHandler);
        } catch (Exception e) {
            Log.e("InstantiationException",
                    "Instantiate Support Object Exception", e);
        }
        return (T) support;
    }

    public CertSupport createCertSupport() {
        if (certSupport == null) {
            certSupport = instantiateSupport(CertSupport.class);
        }
        return certSupport;
    }

    public AuthenticationSupport createAuthenticationSupport() {
        if (authenticationSupport == null) {
            authenticationSupport = instantiateSupport(AuthenticationSupport.class);
        }
        return authenticationSupport;
    }

    public AuthAskSupport createAuthAskSupport() {
        if (authAskSupport == null) {
            authAskSupport = instantiateSupport(AuthAskSupport.class);
        }
        return authAskSupport;
    }

    public PKCS7Signer createPKCS7Signer() {
        if(pKCS7Signer == null){
            pKCS7Signer = instantiateSupport(PKCS7Signer.class);
        }
        return pKCS7Signer;
    }
    
    /**
     * The arguments are used only when no signer is cached yet. For example, `createPKCS7Signer()`
     * followed by `createPKCS7Signer("a","b")` returns the first instance.
     */
    public PKCS7Signer createPKCS7Signer(String signType,String digestAlg) {
        Class[] paramType = {String.class,String.class} ;
        Object[] objects = {signType,digestAlg};
        if(pKCS7Signer == null){
            pKCS7Signer = instantiateSupport(PKCS7Signer.class,paramType,objects);
        }
        return pKCS7Signer;
    }
    
    public PKCS1Signer createPKCS1Signer() {
        if(pKCS1Signer == null){
            pKCS1Signer = instantiateSupport(PKCS1Signer.class);
        }
        return pKCS1Signer;
    }
    
    /**
     * As with the PKCS#7 variant, the digest algorithm applies only when this call creates the
     * cached signer.
     */
    public PKCS1Signer createPKCS1Signer(String digestAlg) {
        Class[] paramType = {String.class} ;
        Object[] objects = {digestAlg};
        if(pKCS1Signer == null){
            pKCS1Signer = instantiateSupport(PKCS1Signer.class,paramType,objects);
        }
        return pKCS1Signer;
    }
    
    /**
     * Clearing these fields makes each create method build a new instance bound to the current
     * handler on its next call.
     */
    private void reset(){
        certSupport = null;
        authenticationSupport = null;
        authAskSupport = null;
        pKCS7Signer = null;
        pKCS1Signer = null;
    }
    
}
