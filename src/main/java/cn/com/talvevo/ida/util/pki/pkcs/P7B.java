/*
 * Extracts the certificates carried in a PKCS#7 SignedData blob, accepting either Base64 text or
 * raw DER. Base64 input is normalised and decoded first. The ContentInfo is then unwrapped to its
 * SignedData, and each certificate is wrapped as an X509Cert.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Base64;

/**
 * A certs-only PKCS#7 (P7B), Base64 or DER.
 */
public class P7B {

	public X509Cert[] parseP7b(byte[] p7b) throws PKIException {
		try {
			byte[] der = Parser.isBase64Encode(p7b) ? Base64.decode(Parser.convertBase64(p7b)) : p7b;
			ContentInfo ci = ContentInfo.getInstance(ASN1Object.fromByteArray(der));
			ASN1Set set = SignedData.getInstance(ci.getContent()).getCertificates();
			// A SignedData with no certificates field yields an empty array rather than an error.
			X509Cert[] certs = new X509Cert[set == null ? 0 : set.size()];
			for (int i = 0; i < certs.length; i++)
				certs[i] = new X509Cert(X509CertificateStructure.getInstance(set.getObjectAt(i)));
			return certs;
		} catch (Exception e) {
			throw new PKIException("8170", "解析P7B失败", e);
		}
	}
}
