package com.dj.websign;

import android.content.Context;

import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.mctk.process.PKCS7Signer;
import cn.com.talvevo.pnxclient.PNXClientContext;
import cn.com.talvevo.pnxclient.pojo.CertEntry;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Electronic seals. A seal record is a Seal XML element, as Base64: the certificate, seal id and
 * name, position, x, y, time, the seal picture and the signature (a detached PKCS#7 over the
 * original text, made with the certificate's key from the SDK's key store).
 */
public class DSign {

	private static final String[] FIELDS = { "cert_id", "seal_x", "seal_y", "user_id", "seal_id", "seal_name",
			"seal_time", "seal_position", "seal_picture" };

	private String errorMessage;

	private final List<String> storeData = new ArrayList<String>();

	private final Map<String, String> originals = new HashMap<String, String>();

	public String getErrorMessage() {
		return errorMessage;
	}

	private static Element child(Element parent, String name, String text) {
		Element e = new Element(name);
		e.setText(text);
		parent.addContent(e);
		return e;
	}

	private static String xml(Element root) {
		return new XMLOutputter(Format.getCompactFormat().setEncoding("utf-8")).outputString(new Document(root));
	}

	/** Signs the original and returns the seal record as Base64, or "" with the reason kept. */
	public String addSealShanxiCABase64(Context context, CertEntry cert, String pwd, String sealData, String sealId,
			String sealName, String position, String x, String y, String oriData) {
		try {
			PKCS7Signer signer = PNXClientContext.getInstance(context).createPKCS7Signer();
			signer.setCertPwd(pwd);
			signer.setSignType("DETACH");
			signer.setDigestAlg("SHA1");
			byte[] p7 = signer.sign(oriData.getBytes("UTF-8"), cert.getAilas());
			SignedData sd = SignedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(p7)).getContent());
			Element seal = new Element("Seal");
			String[] values = { cert.getStringSerialNumber(), x, y, cert.getSubject(), sealId, sealName,
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), position, sealData };
			for (int i = 0; i < FIELDS.length; i++)
				child(seal, FIELDS[i], values[i]);
			child(seal, "cert", Base64.encodeToString(Parser.writeDERObj2Bytes(sd.getCertificates().getObjectAt(0))));
			child(seal, "signature", Base64.encodeToString(p7));
			return Base64.encodeToString(xml(seal).getBytes("UTF-8"));
		} catch (Exception e) {
			errorMessage = "盖章失败：" + e.getMessage();
			return "";
		}
	}

	/** The seal records of a document, separated by ';'. */
	public void setStoreData(String sealRes) {
		storeData.clear();
		for (String r : sealRes.split(";")) {
			if (r.trim().length() > 0)
				storeData.add(r.trim());
		}
	}

	/** The original text of the seal of that name. */
	public void SetSealSignData(String sealName, String oriData) {
		originals.put(sealName, oriData);
	}

	/**
	 * One Seal element per stored record with its fields and verifyRes: "0" when its signature
	 * verifies over the original given for its name (when hasVerify), else "1" with errorMsg.
	 */
	public String parseAllSeal(boolean hasVerify, Context context) {
		Element root = new Element("root");
		for (String record : storeData) {
			Element out = child(root, "Seal", null);
			try {
				Element seal = new SAXBuilder().build(new StringReader(new String(
						org.bouncycastle.util.encoders.Base64.decode(record), "UTF-8"))).getRootElement();
				for (String f : FIELDS)
					child(out, f, seal.getChildText(f));
				String original = originals.get(seal.getChildText("seal_name"));
				boolean ok = false;
				String msg;
				if (!hasVerify || original == null) {
					msg = "没有原文，未验证";
				} else {
					PKCS7Signer signer = PNXClientContext.getInstance(context).createPKCS7Signer();
					ok = signer.verify(org.bouncycastle.util.encoders.Base64.decode(seal.getChildText("signature")),
							original.getBytes("UTF-8"));
					msg = ok ? "" : "原文已被修改";
				}
				child(out, "verifyRes", ok ? "0" : "1");
				child(out, "errorMsg", msg);
			} catch (Exception e) {
				child(out, "verifyRes", "1");
				child(out, "errorMsg", "印章数据无法解析");
			}
		}
		return xml(root);
	}
}
