/*
 * Static helpers for the client: empty checks, device identifiers (Wi-Fi MAC, SD card serial read
 * from sysfs), certificate subject and key checks, string joining, and making and checking the
 * 19-character random original. genOriginal and verifyOriginal share one format: a leading digit
 * n, the millisecond timestamp, then n random digits each below n.
 */
package cn.com.talvevo.pnxclient.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.pnxclient.log.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Random;

@SuppressWarnings("deprecation")
public class CommonUtil {

    public static int getAndroidSDKVersion() {
        int version = 7;
        try {
            version = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
        } catch (NumberFormatException e) {
        }
        return version;
    }

    public static boolean isEmpty(String str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        return false;
    }

    public static boolean isEmpty(byte[] data) {
        if (data == null || data.length == 0)
            return true;
        else
            return false;
    }

    public static boolean isEmpty(Object[] data) {
        if (data == null || data.length == 0)
            return true;
        return false;
    }

    /**
     * 获取本机Mac地址（未启用wifi的情况下，获取不到Mac地址，如果启用wifi的手机，而没有连接，也获取不到值）
     *
     * @param activity
     * @return String
     */
    public static String getLocalMacAddress(Activity activity) {
        String macAddress = null;
        if (activity != null) {
            WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiInfo info = wifi.getConnectionInfo();
                macAddress = info.getMacAddress();
                // When no MAC is reported and Wi-Fi is off, Wi-Fi is turned on for the lookup and
                // polled up to 10 times at 500 ms (about 5 s at most), then turned off again.
                if (isEmpty(macAddress) && !wifi.isWifiEnabled()) {
                    wifi.setWifiEnabled(true);
                    for (int i = 0; i < 10; i++) {
                        info = wifi.getConnectionInfo();
                        macAddress = info.getMacAddress();
                        if (macAddress != null) break;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    wifi.setWifiEnabled(false);
                }
                // Colons are stripped, so "00:11:22:33:44:55" becomes "001122334455"; a missing or
                // empty address yields null.
                if (!isEmpty(macAddress))
                    return macAddress.replaceAll(":", "");
            }
        }
        return null;
    }

    /**
     * Returns the text after the first "CN=" found in any comma-separated part, matched
     * case-insensitively, e.g. "O=test, CN=demo" gives "demo"; null when no part has it.
     */
    public static String extractCN(String subject) {
        String tempString = null;
        String[] strTemps = subject.split(",");
        int i;
        for (int x = 0; x < strTemps.length; x++) {
            i = strTemps[x].toUpperCase().indexOf("CN=");
            if (i != -1) {
                tempString = strTemps[x].substring(i + 3);
                break;
            }
        }
        return tempString;
    }

    /**
     * 获取SD卡序列
     *
     * @return sdserialnumber
     */
    public static String fetchSDSerialNum() {
        String sd_serial = null;

        // Any failure, including no SD device being found, is logged and leaves the result null.
        try {
            String sdblockpath = checkDevicePath();
            FileReader fstream = new FileReader(
                    sdblockpath + "serial");
            BufferedReader in = new BufferedReader(fstream);
            sd_serial = in.readLine();
            in.close();
            Log.d("serial: ", sd_serial);
        } catch (Exception e) {
            Log.e("fetchSDSerialNum Exception", e.getMessage());
        }

        return sd_serial;
    }

    /**
     * 判断SD卡的序列所在位置
     */
    private static String checkDevicePath() {
        String devicepath = null;
        // Checks mmcblk0 to mmcblk2; the last device whose type reads "sd" wins, and the first
        // device that cannot be read stops the scan.
        for (int i = 0; i < 3; i++) {
            try {
                String pathbase = "/sys/block/mmcblk" + i + "/device/";
                FileReader typeFile = new FileReader(
                        pathbase + "type");
                BufferedReader reader = new BufferedReader(typeFile);
                Boolean sd = reader.readLine().toLowerCase()
                        .contentEquals("sd");
                reader.close();
                if (sd) {
                    devicepath = pathbase;
                }
            } catch (Exception e) {
                Log.e("checkDevicePath Exception", e.getMessage());
                break;
            }
        }
        return devicepath;
    }


    /**
     * 验证X509数字证书是否为SM2证书类型.
     *
     * @param cert 证书对象
     * @return 是否为SM2证书
     */
    public static boolean isSM2Cert(X509Cert cert) throws PKIException {
        return cert.getPublicKey().getKeyType().startsWith("SM");
    }


    /**
     * Joins the arguments in order; a null or empty argument list gives "", and a null element is
     * appended as "null".
     */
    public static String buildString(String... str) {
        StringBuilder build = new StringBuilder();
        if (!CommonUtil.isEmpty(str)) {
            for (String s : str) {
                build.append(s);
            }
        }
        return build.toString();
    }

    /**
     * 生成随机原文.
     * <p>返回的random，其总长度为19位，其中最前面一位为长度的数值，如“5”，其表示random的后5位为随机数以补全到总长度19位
     *
     * @return the original random [String] value
     */
    public static String genOriginal() {
        StringBuilder original = new StringBuilder(System.currentTimeMillis() + "");
        // With a 13-digit timestamp, shortth is 18 - 13 = 5: "5" is put in front (14 characters)
        // and five digits from 0 to 4 are added, giving 19 characters. A timestamp of more than 18
        // digits is returned unchanged.
        int shortth = 18 - original.length();
        if (shortth < 0) {
            return original.toString();
        } else {
            original.insert(0, shortth);
            Random random = new Random();
            for (int i = 0; i < shortth; i++) {
                original.append(random.nextInt(shortth));
            }
            return original.toString();
        }
    }


    /**
     * Accepts only a 19-character string, longer than the current timestamp text, whose first
     * character is a digit n and whose last n characters are digits each below n. For example "5"
     * + 13 timestamp digits + "31402" passes, while a last digit of 5 fails; the timestamp digits
     * are not checked.
     */
    public static boolean verifyOriginal(String original) {
        if (original == null || original.length() != 19) {
            return false;
        }
        String ct = System.currentTimeMillis() + "";
        if (original.length() <= ct.length()) {
            return false;
        }
        char firstC = original.charAt(0);
        if (Character.isDigit(firstC)) {
            int feth = firstC - '0';
            String tmpstr = original.substring(original.length() - feth);
            char[] tmparr = tmpstr.toCharArray();
            for (int i = 0; i < feth; i++) {
                char c = tmparr[i];
                if (!Character.isDigit(c)) {
                    return false;
                } else {
                    int _c = c - '0';
                    if (_c >= feth) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }
}
