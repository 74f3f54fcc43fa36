package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.encoders.Hex;

/**
 * A self-defined extension: its value as text (raw values in hex) and its type label.
 */
public class SelfDefExtension {

	private final String value;

	private final String type;

	public SelfDefExtension(DERObject ext, String type) {
		this.value = ext instanceof DEROctetString ? new String(Hex.encode(((DEROctetString) ext).getOctets()))
				: Extensions.text(ext);
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}
}
