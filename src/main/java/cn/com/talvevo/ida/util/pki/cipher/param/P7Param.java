package cn.com.talvevo.ida.util.pki.cipher.param;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;

import org.bouncycastle.asn1.ASN1Set;

/**
 * One signer of a PKCS#7 signature: its key, signature mechanism and certificates (the first is
 * the signer's), with optional CRLs and authenticated and unauthenticated attributes.
 */
public class P7Param {

	private JKey signKey;

	private Mechanism signMechanism;

	private X509Cert[] certs;

	private ASN1Set crls;

	private ASN1Set authAttributes;

	private ASN1Set unauthAttributes;

	public void SetSignParam(JKey signKey, Mechanism signMechanism, X509Cert[] certs, ASN1Set crls,
			ASN1Set authAttributes, ASN1Set unauthAttributes) {
		this.signKey = signKey;
		this.signMechanism = signMechanism;
		this.certs = certs;
		this.crls = crls;
		this.authAttributes = authAttributes;
		this.unauthAttributes = unauthAttributes;
	}

	public JKey getSignKey() {
		return signKey;
	}

	public Mechanism getSignMechanism() {
		return signMechanism;
	}

	public X509Cert[] getCerts() {
		return certs;
	}

	public ASN1Set getCrls() {
		return crls;
	}

	public ASN1Set getAuthAttributes() {
		return authAttributes;
	}

	public ASN1Set getUnauthAttributes() {
		return unauthAttributes;
	}
}
