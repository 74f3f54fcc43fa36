/*
 * Wraps an optional CertEntry and turns its fields into display strings. Every getter except
 * getCertEntry checks for a null entry first: getSubject then returns a fixed placeholder text and
 * the rest return an empty string. Dates use the default time zone, with day precision in getTime
 * and second precision in getStartTime and getEndTime.
 */
package com.mivevio.vo;

import cn.com.talvevo.pnxclient.pojo.CertEntry;

import java.text.SimpleDateFormat;

public class PNXSelectCertItem {
	
    private CertEntry certEntry = null;

    public PNXSelectCertItem() {
        certEntry = null;
    }

    public PNXSelectCertItem(CertEntry certEntry) {
        this.certEntry = certEntry;
    }

    public CertEntry getCertEntry() {
        return certEntry;
    }

    public String getSubject() {
        return certEntry == null ? "无证书" : certEntry.getSubject();
    }


    public String getSerialNum() {
        // This toString text of the serial number is what CertInfo parses as base-10 digits before
        // converting it to hex.
        return certEntry == null ? "" : certEntry.getSerialNumber().toString();
    }


    public String getAilas() {
        return certEntry == null ? "" : certEntry.getAilas();
    }

    public String getIssuer() {
        return certEntry == null ? "" : certEntry.getIssuer();
    }

    //证书有效期
    public String getTime() {
        String s;
        if (certEntry == null) {
            s = "";
        } else {
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd");
            // The result is the validity prefix, the start day, a joining word, then the end day,
            // each formatted as yyyy-MM-dd.
            s = "有效期：" + (time.format(certEntry.getNotBefore()) + "到" + time.format(certEntry.getNotAfter()));
        }
        return s;
    }

    //证书生效时间
    public String getStartTime() {
        String s;
        if (certEntry == null) {
            s = "";
        } else {
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            s = time.format(certEntry.getNotBefore());
        }
        return s;
    }

    //证书失效时间
    public String getEndTime() {
        String s;
        if (certEntry == null) {
            s = "";
        } else {
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            s = time.format(certEntry.getNotAfter());
        }
        return s;
    }
}
