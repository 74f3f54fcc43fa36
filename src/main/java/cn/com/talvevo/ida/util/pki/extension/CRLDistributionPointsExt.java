/*
 * Turns a CRL Distribution Points extension into one string per distribution point.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralNames;

public class CRLDistributionPointsExt {

	private final String[] value;

	public CRLDistributionPointsExt(ASN1Sequence ext) {
		DistributionPoint[] points = CRLDistPoint.getInstance(ext).getDistributionPoints();
		value = new String[points.length];
		// Each point's full name is read as GeneralNames, and its names are joined with commas,
		// such as two URIs in one entry.
		for (int i = 0; i < points.length; i++)
			value[i] = String.join(",", Extensions.names(GeneralNames.getInstance(points[i].getDistributionPoint().getName()).getNames()));
	}

	public String[] getDistributionPoints() {
		return value;
	}
}
