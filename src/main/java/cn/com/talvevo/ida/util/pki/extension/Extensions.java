/*
 * Shared helpers that render ASN.1 values found in extensions as strings for the extension
 * classes.
 */
package cn.com.talvevo.ida.util.pki.extension;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Text of the values inside extensions.
 */
final class Extensions {

	/**
	 * Holds static helpers only, so no instances are made.
	 */
	private Extensions() {
	}

	/** Object identifiers as dotted text, strings as their text, integers as numbers. */
	static String text(Object o) {
		// A tagged object is read as an implicitly tagged INTEGER and shown as tag number, colon,
		// value, for example 0:3.
		if (o instanceof ASN1TaggedObject)
			return ((ASN1TaggedObject) o).getTagNo() + ":" + DERInteger.getInstance((ASN1TaggedObject) o, false).getValue();
		if (o instanceof DERObjectIdentifier)
			return ((DERObjectIdentifier) o).getId();
		if (o instanceof DERString)
			return ((DERString) o).getString();
		// Anything else falls back to its toString, or "null" for null.
		return String.valueOf(o);
	}

	static String[] strings(Enumeration e) {
		List<String> out = new ArrayList<String>();
		while (e.hasMoreElements())
			out.add(text(e.nextElement()));
		return out.toArray(new String[0]);
	}

	static String[] names(GeneralName[] names) {
		String[] out = new String[names.length];
		for (int i = 0; i < names.length; i++)
			out[i] = names[i].getName().toString();
		return out;
	}
}
