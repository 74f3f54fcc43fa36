/*
 * File helpers: checking and deleting by path, listing one directory's files by extension, copying
 * a stream into a file, building paths under the configured cache directory, making Base64 text
 * usable in names, and loading a PKCS#12 store into a KeyEntry. Each method is static and stands
 * on its own.
 */
package cn.com.talvevo.pnxclient.util;

import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.log.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * 判断指定的文件是否存在
     */
    public static boolean isFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * 删除指定的文件
     *
     * @param path 文件路径
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        // The result of delete is not returned, so callers cannot tell whether a file was removed.
        file.delete();
    }

    /**
     * 文件只扫描当前目录，不包含子目录
     *
     * @param filePath
     * @return
     */
    public static File[] loadFilesByEXT(String filePath, final String filterFileNameExt) {
        File f = new File(filePath);
        // listFiles returns null when the path is not a readable directory, so callers must handle
        // null as well as an empty array.
        File[] files = f.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                boolean isMatch = false;
                //如果是文件，则进行读取
                if (!pathname.isDirectory()) {
                    String fileName = pathname.getName();
                    // The extension keeps its dot and is lower-cased before the comparison, so the
                    // filter must be lower case with the dot: ".p12" matches "KEY.P12", and names
                    // without a dot never match.
                    int pos = fileName.lastIndexOf(".");
                    if (pos != -1) {
                        fileName = fileName.substring(pos);
                        isMatch = filterFileNameExt.equals(fileName.toLowerCase());
                    }
                }
                return isMatch;
            }
        });
        return files;
    }

    /**
     * 将输入流内容写入到本地文件
     *
     * @param sourceInput
     * @param targetfile
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static void copyFile(InputStream sourceInput, File targetfile)
            throws IOException, FileNotFoundException {
        FileOutputStream fileOutput = new FileOutputStream(targetfile);
        try {
            byte[] bytes = new byte[4096];
            // Copies in 4096-byte blocks until read returns -1.
            for (int n; (n = sourceInput.read(bytes)) != -1;)
                fileOutput.write(bytes, 0, n);
        } finally {
            // Both streams are closed here, the caller's input included, even when a read or write
            // fails.
            sourceInput.close();
            fileOutput.close();
        }
    }


    public static String buildFilePathByChdir(String filename, String postfix) {
        StringBuffer filePath = new StringBuffer();
        filePath.append(PNXConfigConstant.CACHEDIR).append(File.separator);
        filePath.append(filename);
        // No separator is put between name and postfix, e.g. "user" and ".p12" give CACHEDIR, a
        // separator, then "user.p12".
        filePath.append(postfix);
        return filePath.toString();
    }

    /**
     * 将base64编码中的/转换成-
     *
     * @param str
     * @return
     */
    public static String convertBase64Slash(String str) {
        // Each "/" becomes "-", e.g. "ab/cd" gives "ab-cd", so Base64 text carries no path
        // separators.
        return str.replaceAll("/", "-");
    }

    public static KeyEntry loadP12File(InputStream input,
                                       char[] pfxPassword) throws PNXClientException {
        try {
            PKCS12 pkcs12 = new PKCS12();
            pkcs12.load(input);
            pkcs12.decrypt(pfxPassword);
            KeyEntry keyEntry = new KeyEntry();
            keyEntry.setCert(pkcs12.getCertificate());
            keyEntry.setKey(pkcs12.getPrivateKey());
            return keyEntry;
        } catch (PKIException exception) {
            Log.e("Parse P12 Cert exception[A00110]", "May be a wrong password", exception);
            throw new PNXClientException("A00110", exception);
        }

    }

}
