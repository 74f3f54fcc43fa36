/*
 * Wraps a parsed X.509 certificate structure and exposes its fields, a signature check, a
 * validity-window test and its extension values. Bytes or streams first go through parseCertData,
 * which accepts Base64 text, PEM text or raw DER. They then go through initCert, which parses the
 * DER into the single cert field that every accessor reads. Extension getters share one path:
 * getExtensionByteData finds the extension by OID and unwraps its octets, ByteToDERObject parses
 * them, and each getter casts the result to the shape its wrapper class takes. verify maps the
 * signature algorithm OID to a Mechanism name and hands the to-be-signed bytes and the signature
 * to a Session.
 */
package cn.com.talvevo.ida.util.pki.cert;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;
import cn.com.talvevo.ida.util.pki.extension.AuthorityInformationAccessExt;
import cn.com.talvevo.ida.util.pki.extension.AuthorityKeyIdentifierExt;
import cn.com.talvevo.ida.util.pki.extension.BasicConstraintsExt;
import cn.com.talvevo.ida.util.pki.extension.CRLDistributionPointsExt;
import cn.com.talvevo.ida.util.pki.extension.CertificatePoliciesExt;
import cn.com.talvevo.ida.util.pki.extension.ExtendedKeyUsageExt;
import cn.com.talvevo.ida.util.pki.extension.ICRegistrationNumberExt;
import cn.com.talvevo.ida.util.pki.extension.IdentifyCodeExt;
import cn.com.talvevo.ida.util.pki.extension.InsuranceNumberExt;
import cn.com.talvevo.ida.util.pki.extension.IssuerAlternativeNamesExt;
import cn.com.talvevo.ida.util.pki.extension.KeyUsageExt;
import cn.com.talvevo.ida.util.pki.extension.NameConstraintsExt;
import cn.com.talvevo.ida.util.pki.extension.OrganizationCodeExt;
import cn.com.talvevo.ida.util.pki.extension.PolicyConstraintsExt;
import cn.com.talvevo.ida.util.pki.extension.PolicyMappingsExt;
import cn.com.talvevo.ida.util.pki.extension.SelfDefExtension;
import cn.com.talvevo.ida.util.pki.extension.SubjectAltNameExt;
import cn.com.talvevo.ida.util.pki.extension.SubjectKeyIdentifierExt;
import cn.com.talvevo.ida.util.pki.extension.TaxationNumberExt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

public class X509Cert {
	/**
	 * PEM header, compared byte for byte against the start of the input in parseCertData; its
	 * 27-character length also sets how many leading bytes are copied there.
	 */
	private final String head = "-----BEGIN CERTIFICATE-----";

	/**
	 * PEM footer; the text after the header is cut at its first occurrence before Base64 decoding.
	 */
	private final String end = "-----END CERTIFICATE-----";

	/**
	 * Set only by the constructors and read by every accessor; no method here replaces it
	 * afterwards.
	 */
	private X509CertificateStructure cert = null;

	/**
	 * Wraps an already parsed structure directly, with no decoding step.
	 */
	public X509Cert(X509CertificateStructure certStructure) {
		cert = certStructure;
	}

	public X509Cert(InputStream is) throws PKIException {
		byte[] certIS = null;
		try {
			// available() is taken as the whole certificate length, so the code relies on the
			// stream reporting all of its bytes up front, as a fully buffered stream does.
			int len = is.available();
			certIS = new byte[len];
			int readLen = is.read(certIS);
			// A single read may return fewer bytes than asked for; this loop reads the remainder
			// into a temporary buffer and appends it at offset readLen until len bytes are held.
			while (readLen < len) {
				byte[] temp = new byte[len - readLen];
				int i = is.read(temp);
				System.arraycopy(temp, 0, certIS, readLen, i);
				readLen += i;
			}
			// The stream is closed here only on success; when an IOException is thrown, it stays
			// open for the caller.
			is.close();
		} catch (IOException ex) {
			throw new PKIException("8161", "解析证书时初始化证书失败", ex);
		}
		// Decoding starts only after the whole stream is buffered, so every format the byte[]
		// constructor accepts works here too.
		byte[] derData = parseCertData(certIS);
		initCert(derData);
	}

	public X509Cert(byte[] certData) throws PKIException {
		byte[] derData = parseCertData(certData);
		initCert(derData);
	}

	private byte[] parseCertData(byte[] certData) throws PKIException {
		try {
			byte[] tempHead = new byte[head.length()];
			// Input shorter than the 27-byte header fails here with an index error, which the
			// catch below turns into a PKIException before any format check runs.
			System.arraycopy(certData, 0, tempHead, 0, tempHead.length);
			byte[] bs;
			// Base64 is tested first, and its text is passed through Parser.convertBase64 before
			// decoding; the PEM header is compared only when that test fails.
			if (Parser.isBase64Encode(certData)) {
				bs = Base64.decode(Parser.convertBase64(certData));
			} else if (Arrays.equals(tempHead, head.getBytes())) {
				String cert = new String(certData);
				// Splitting on the header, taking the last piece and cutting it at the footer
				// leaves just the Base64 body. For "HEADER\nMIIB..\nFOOTER" the pieces are "" and
				// "\nMIIB..\nFOOTER", which gives "\nMIIB..\n". When several certificates share
				// one text, only the last is kept.
				String[] tmp = cert.trim().split(head);
				byte[] withoutEnter = Parser.convertBase64(tmp[tmp.length - 1].split(end)[0].getBytes());
				bs = Base64.decode(withoutEnter);
			} else {
				// Any other input is taken to be DER already and passed through unchanged.
				bs = certData;
			}
			return bs;
		} catch (Exception ex) {
			throw new PKIException("8161", "解析证书时初始化证书失败", ex);
		} catch (Throwable e) {
			throw new PKIException("8161", "解析证书时初始化证书失败");
		}
	}

	private void initCert(byte[] certData) throws PKIException {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(certData);
			ASN1InputStream dis = new ASN1InputStream(bis);
			// Only the first ASN.1 object is read and later bytes are ignored; a top-level object
			// that is not a SEQUENCE fails the cast and is reported as a PKIException.
			ASN1Sequence seq = (ASN1Sequence) dis.readObject();
			cert = new X509CertificateStructure(seq);

		} catch (Exception ex) {
			throw new PKIException("8161", "解析证书时初始化证书失败", ex);
		} catch (Throwable e) {
			throw new PKIException("8161", "解析证书时初始化证书失败");
		}
	}

	public X509CertificateStructure getCertStructure() {
		return cert;
	}

	public byte[] getEncoded() throws PKIException {
		try {
			// Re-encodes the held structure instead of returning the input bytes, so Base64 or PEM
			// input comes back as DER.
			return Parser.writeDERObj2Bytes(cert);
		} catch (Exception ex) {
			throw new PKIException("8162", "获得证书编码失败", ex);
		}
	}

	public int getVersion() {
		return cert.getVersion();
	}

	public String getIssuer() {
		X509Name x509IssuerName = cert.getIssuer();
		// Uses X509Name's string rendering with outer whitespace trimmed; getX509NameIssuer
		// returns the structured form instead.
		return x509IssuerName.toString().trim();
	}

	public X509Name getX509NameIssuer() {
		X509Name x509IssuerName = cert.getIssuer();
		return x509IssuerName;
	}

	public String getSubject() {
		X509Name x509SubjectName = cert.getSubject();
		return x509SubjectName.toString().trim();
	}

	public X509Name getX509NameSubject() {
		X509Name x509SubjectName = cert.getSubject();
		return x509SubjectName;
	}

	public Date getNotBefore() {
		Time startTime = cert.getStartDate();
		// Time holds either a UTCTime or a GeneralizedTime, and getDate converts both to a
		// java.util.Date.
		return startTime.getDate();
	}

	public Date getNotAfter() {
		Time endTime = cert.getEndDate();
		return endTime.getDate();
	}

	public BigInteger getSerialNumber() {
		DERInteger derSN = cert.getSerialNumber();
		return derSN.getValue();
	}

	public String getStringSerialNumber() {
		DERInteger derSN = cert.getSerialNumber();
		// Hexadecimal, upper case, with no leading zeros: a serial of 4095 gives "FFF".
		return derSN.getValue().toString(16).toUpperCase();
	}

	public String getSignatureAlgName() {
		AlgorithmIdentifier algID = cert.getSignatureAlgorithm();
		DERObjectIdentifier oid = algID.getObjectId();
		// OIDs missing from the name map fall back to the dotted OID string from
		// getSignatureAlgOID.
		boolean isContain = PKIConstant.oid2SigAlgName.containsKey(oid);
		return !isContain ? getSignatureAlgOID() : (String) PKIConstant.oid2SigAlgName.get(oid);
	}

	public String getSignatureAlgOID() {
		AlgorithmIdentifier algID = cert.getSignatureAlgorithm();
		DERObjectIdentifier oid = algID.getObjectId();
		return oid.getId();
	}

	public JKey getPublicKey() throws PKIException {
		SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
		try {
			// Key conversion is done by Parser.SPKI2Key, and any exception it throws is reported
			// under code 5.
			return Parser.SPKI2Key(spki);
		} catch (Exception ex) {
			throw new PKIException("5", "主题公钥信息转换为公钥失败", ex);
		}
	}

	public byte[] getTBSCertificate() throws PKIException {
		TBSCertificateStructure tbsCert = cert.getTBSCertificate();
		try {
			// These DER bytes are exactly what verify hands to the session as the signed data.
			return Parser.writeDERObj2Bytes(tbsCert.getDERObject());
		} catch (Exception ex) {
			throw new PKIException("8159", "TBS证书转byte[]数组失败", ex);
		}
	}

	public byte[] getSignature() {
		DERBitString signature = cert.getSignature();
		// getBytes yields the signature octets without the bit string's unused-bits count.
		return signature.getBytes();
	}

	public byte[] getSubjectUniqueId() {
		DERBitString subjectUniqueId = cert.getTBSCertificate().getSubjectUniqueId();
		// Both unique IDs are optional fields, so null means the certificate carries none.
		return subjectUniqueId != null ? subjectUniqueId.getBytes() : null;
	}

	public byte[] getIssuerUniqueId() {
		DERBitString issuerUniqueId = cert.getTBSCertificate().getIssuerUniqueId();
		return issuerUniqueId != null ? issuerUniqueId.getBytes() : null;
	}

	public boolean verify(JKey pubKey, Session session) throws PKIException {
		Mechanism mechanism;
		// Only the certificate's signature algorithm OID picks the mechanism, and the type of
		// pubKey is not checked here. Both sha1WithRSAEncryption OID variants share one mechanism.
		DERObjectIdentifier oid = cert.getSignatureAlgorithm().getObjectId();
		if (oid.equals(PKCSObjectIdentifiers.md2WithRSAEncryption)) {
			mechanism = new Mechanism("MD2withRSAEncryption");
		} else if (oid.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)) {
			mechanism = new Mechanism("MD5withRSAEncryption");
		} else if (oid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)
				|| oid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption_v1)) {
			mechanism = new Mechanism("SHA1withRSAEncryption");
		} else if (oid.equals(PKCSObjectIdentifiers.sha1WithECEncryption)) {
			mechanism = new Mechanism("SHA1withECDSA");
		} else if (oid.equals(PKCSObjectIdentifiers.sha1WithDSA)) {
			mechanism = new Mechanism("SHA1withDSA");
		} else if (oid.equals(PKCSObjectIdentifiers.sha224WithRSAEncryption)) {
			mechanism = new Mechanism("SHA224withRSAEncryption");
		} else if (oid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
			mechanism = new Mechanism("SHA256withRSAEncryption");
		} else if (oid.equals(PKCSObjectIdentifiers.sha384WithRSAEncryption)) {
			mechanism = new Mechanism("SHA384withRSAEncryption");
		} else if (oid.equals(PKCSObjectIdentifiers.sha512WithRSAEncryption)) {
			mechanism = new Mechanism("SHA512withRSAEncryption");
		} else if (oid.equals(X9ObjectIdentifiers.ecdsa_with_SHA224)) {
			mechanism = new Mechanism("SHA224withECDSA");
		} else if (oid.equals(X9ObjectIdentifiers.ecdsa_with_SHA256)) {
			mechanism = new Mechanism("SHA256withECDSA");
		} else if (oid.equals(PKCSObjectIdentifiers.sm2_with_sm3)) {
			mechanism = new Mechanism("SM3withSM2Encryption");
		} else {
			// Unsupported algorithms fail before the TBS bytes are encoded or the session is used.
			throw new PKIException("8150", "不支持的签名算法:" + oid.getId());
		}
		// Called outside the try below, so an encoding failure surfaces under its own code 8159
		// rather than code 6.
		byte[] tbsData = getTBSCertificate();
		try {
			// Exceptions from the session become code 6, while a false result is returned as is.
			return session.verifySign(mechanism, pubKey, tbsData, getSignature());
		} catch (Exception ex) {
			throw new PKIException("6", "验证签名操作失败", ex);
		}
	}

	public KeyUsageExt getKeyUsage() throws PKIException {
		DERBitString derBitStr;
		try {
			// Each extension getter follows this shape: an absent extension gives null, and a
			// value of another ASN.1 type fails the cast and is wrapped with the getter's own
			// error code.
			derBitStr = (DERBitString) getExtensionData(X509Extensions.KeyUsage);
		} catch (Exception e) {
			throw new PKIException("8510", "构造密钥用法扩展域对象失败", e);
		}
		return derBitStr == null ? null : new KeyUsageExt(derBitStr);
	}

	public InsuranceNumberExt getInsuranceNumber() throws PKIException {
		DERPrintableString derPrtStr;
		try {
			// The value is expected to be a PrintableString; the three getters below it expect the
			// same.
			derPrtStr = (DERPrintableString) getExtensionData(X509Extensions.JIT_InsuranceNumber);
		} catch (Exception e) {
			throw new PKIException("8511", "构造个人社会保险号扩展域对象失败", e);
		}
		return derPrtStr == null ? null : new InsuranceNumberExt(derPrtStr);
	}

	public ICRegistrationNumberExt getICRegistrationNumber() throws PKIException {
		DERPrintableString derPrtStr;
		try {
			derPrtStr = (DERPrintableString) getExtensionData(X509Extensions.JIT_ICRegistrationNumber);
		} catch (Exception e) {
			throw new PKIException("8512", "构造企业工商注册号扩展域对象失败", e);
		}
		return derPrtStr == null ? null : new ICRegistrationNumberExt(derPrtStr);
	}

	public TaxationNumberExt getTaxationNumber() throws PKIException {
		DERPrintableString derPrtStr;
		try {
			derPrtStr = (DERPrintableString) getExtensionData(X509Extensions.JIT_TaxationNumber);
		} catch (Exception e) {
			throw new PKIException("8514", "构造企业税号扩展域对象失败", e);
		}
		return derPrtStr == null ? null : new TaxationNumberExt(derPrtStr);
	}

	public OrganizationCodeExt getOrganizationCode() throws PKIException {
		DERPrintableString derPrtStr;
		try {
			derPrtStr = (DERPrintableString) getExtensionData(X509Extensions.JIT_OrganizationCode);
		} catch (Exception e) {
			throw new PKIException("8513", "构造企业组织机构代码扩展域对象失败", e);
		}
		return derPrtStr == null ? null : new OrganizationCodeExt(derPrtStr);
	}

	public IdentifyCodeExt getIdentifyCode() throws PKIException {
		ASN1Set asnSet;
		try {
			// This extension value is parsed as an ASN.1 SET, unlike the string-valued ones above.
			asnSet = (ASN1Set) getExtensionData(X509Extensions.JIT_IdentifyCode);
		} catch (Exception e) {
			throw new PKIException("8515", "构造个人身份标识码扩展域对象失败", e);
		}
		return asnSet == null ? null : new IdentifyCodeExt(asnSet);
	}

	public SelfDefExtension getSelfDefExtension(String oid) throws PKIException {
		SelfDefExtension extension = null;
		// Holder that getSelfDefExtensionData fills with a label for the value's ASN.1 type, read
		// back after that call.
		DERObjectType derobjtype = new DERObjectType();
		DERObject asnSet;
		try {
			// A malformed dotted OID string fails here and is reported as code 8516, the same code
			// as a parse failure.
			DERObjectIdentifier objIdent = new DERObjectIdentifier(oid);
			asnSet = getSelfDefExtensionData(objIdent, derobjtype);
		} catch (Exception e) {
			throw new PKIException("8516", "构造自定义扩展域扩展域对象失败", e);
		}
		// When the certificate lacks the extension, null is returned and the type label is never
		// read.
		if (asnSet != null) {
			extension = new SelfDefExtension(asnSet, derobjtype.GetType());
		}
		return extension;
	}

	public SubjectKeyIdentifierExt getSubjectKeyIdentifier() throws PKIException {
		DEROctetString asnSet;
		try {
			asnSet = (DEROctetString) getExtensionData(X509Extensions.SubjectKeyIdentifier);
		} catch (Exception e) {
			throw new PKIException("8517", "构造主题密钥标识符扩展域对象失败", e);
		}
		return asnSet == null ? null : new SubjectKeyIdentifierExt(asnSet);
	}

	public AuthorityKeyIdentifierExt getAuthorityKeyIdentifier() throws PKIException {
		ASN1Sequence asnSet;
		try {
			asnSet = (ASN1Sequence) getExtensionData(X509Extensions.AuthorityKeyIdentifier);
		} catch (Exception e) {
			throw new PKIException("8517", "构造主题密钥标识符扩展域对象失败", e);
		}
		return asnSet == null ? null : new AuthorityKeyIdentifierExt(asnSet);
	}

	public BasicConstraintsExt getBasicConstraints() throws PKIException {
		ASN1Sequence asn1Sequence;
		try {
			asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.BasicConstraints);
		} catch (Exception e) {
			throw new PKIException("8519", "构造基本限制扩展域对象失败", e);
		}
		return asn1Sequence == null ? null : new BasicConstraintsExt(asn1Sequence);
	}

	public PolicyConstraintsExt getPolicyConstraints() throws PKIException {
		ASN1Sequence asn1Sequence;
		try {
			asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.PolicyConstraints);
		} catch (Exception e) {
			throw new PKIException("8520", "构造策略限制扩展域对象失败", e);
		}
		return asn1Sequence == null ? null : new PolicyConstraintsExt(asn1Sequence);
	}

	public CertificatePoliciesExt getCertificatePolicies() throws PKIException {
		ASN1Sequence asn1Sequence;
		try {
			asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.CertificatePolicies);
		} catch (Exception e) {
			throw new PKIException("8518", "构造证书策略扩展域对象失败", e);
		}
		return asn1Sequence == null ? null : new CertificatePoliciesExt(asn1Sequence);
	}

	public PolicyMappingsExt getPolicyMappings() throws PKIException {
		ASN1Sequence asn1Sequence;
		try {
			asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.PolicyMappings);
		} catch (Exception e) {
			throw new PKIException("8521", "构造策略映射扩展域对象失败", e);
		}
		return asn1Sequence == null ? null : new PolicyMappingsExt(asn1Sequence);
	}

	public ExtendedKeyUsageExt getExtendedKeyUsage() throws PKIException {
		ASN1Sequence asn1Sequence;
		try {
			asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.ExtendedKeyUsage);
		} catch (Exception e) {
			throw new PKIException("8522", "构造增强密钥用法扩展域对象失败", e);
		}
		return asn1Sequence == null ? null : new ExtendedKeyUsageExt(asn1Sequence);
	}

	public NameConstraintsExt getNameConstraints() throws PKIException {
		ASN1Sequence asn1Sequence;
		try {
			asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.NameConstraints);
		} catch (Exception e) {
			throw new PKIException("8523", "构造名称限制扩展域对象失败", e);
		}
		return asn1Sequence == null ? null : new NameConstraintsExt(asn1Sequence);
	}

	public IssuerAlternativeNamesExt getIssuerAlternativeNames() throws PKIException {
		ASN1Sequence asn1Sequence;
		try {
			asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.IssuerAlternativeName);
		} catch (Exception e) {
			throw new PKIException("8526", "构造颁发者备用名扩展域对象失败", e);
		}
		return asn1Sequence == null ? null : new IssuerAlternativeNamesExt(asn1Sequence);
	}

	public SubjectAltNameExt getSubjectAltName() throws PKIException {
		ASN1Sequence asn1Sequence;
		try {
			asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.SubjectAlternativeName);
		} catch (Exception e) {
			throw new PKIException("8525", "构造主题替换名扩展域对象失败", e);
		}
		return asn1Sequence == null ? null : new SubjectAltNameExt(asn1Sequence);
	}

	public CRLDistributionPointsExt getCRLDistributionPoints() throws PKIException {
		ASN1Sequence asn1Sequence;
		try {
			asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.CRLDistributionPoints);
		} catch (Exception e) {
			throw new PKIException("8524", "构造CRL分布点扩展域对象失败", e);
		}
		return asn1Sequence == null ? null : new CRLDistributionPointsExt(asn1Sequence);
	}

	public AuthorityInformationAccessExt getAuthorityInfoAccess() throws PKIException {
		ASN1Sequence asn1Sequence;
		try {
			asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.AuthorityInfoAccess);
		} catch (Exception e) {
			throw new PKIException("8524", "构造CRL分布点扩展域对象失败", e);
		}
		return asn1Sequence == null ? null : new AuthorityInformationAccessExt(asn1Sequence);
	}

	public boolean checkValidity(Date date) throws PKIException {
		// Both bounds are inclusive, so a date equal to notBefore or notAfter counts as valid; a
		// null date throws NullPointerException.
		boolean isCertValid = !date.before(getNotBefore()) && !date.after(getNotAfter());
		return isCertValid;
	}

	private DERObject getExtensionData(DERObjectIdentifier oid) throws Exception {
		// An absent extension gives null bytes, which ByteToDERObject passes through as null.
		return ByteToDERObject(getExtensionByteData(oid));
	}

	private DERObject ByteToDERObject(byte[] Data) throws Exception {
		DERObject object;
		if (Data == null) {
			object = null;
		} else {
			ByteArrayInputStream bis = new ByteArrayInputStream(Data);
			ASN1InputStream derIns = new ASN1InputStream(bis);
			try {
				// Reads one object from the extension's inner encoding, and anything after it is
				// ignored.
				object = derIns.readObject();
			} catch (Exception ex) {
				throw ex;
			}
		}
		return object;
	}

	private DERObject getSelfDefExtensionData(DERObjectIdentifier oid, DERObjectType type) throws Exception {
		// An empty extension value would make data[0] throw, and that surfaces as code 8516 from
		// getSelfDefExtension.
		byte[] data = getExtensionByteData(oid);
		DERObject object;
		if (data == null) {
			object = null;
		} else {
			// the first byte is the ASN.1 tag of the extension value
			switch (data[0]) {
			// Tags 1, 2, 12, 19 and 22 are the ASN.1 universal tags for BOOLEAN, INTEGER,
			// UTF8String, PrintableString and IA5String, and only these are parsed.
			case 1: {
				type.SetType("Boolean");
				object = ByteToDERObject(data);
				break;
			}
			case 2: {
				type.SetType("Integer");
				object = ByteToDERObject(data);
				break;
			}
			case 12: {
				type.SetType("UTF-8 String");
				object = ByteToDERObject(data);
				break;
			}
			case 19: {
				type.SetType("Printable String");
				object = ByteToDERObject(data);
				break;
			}
			case 22: {
				type.SetType("IA5 String");
				object = ByteToDERObject(data);
				break;
			}
			default: {
				type.SetType("User Defined");
				// Any other tag, including a SEQUENCE, is left unparsed: the raw bytes are wrapped
				// in an OCTET STRING, so callers receive the full encoding.
				object = new DEROctetString(data);
			}
			}
		}
		return object;
	}

	private byte[] getExtensionByteData(DERObjectIdentifier oid) throws Exception {
		byte[] bs = null;
		TBSCertificateStructure tbsCert = cert.getTBSCertificate();
		org.bouncycastle.asn1.x509.X509Extensions extensions = tbsCert.getExtensions();
		if (extensions != null) {
			X509Extension extension = extensions.getExtension(oid);
			if (extension != null) {
				// An extension value is an OCTET STRING that wraps the DER of the real value;
				// getOctets strips that wrapper, so the result begins with the inner value's tag
				// byte.
				bs = extension.getValue().getOctets();
			}
		}
		return bs;
	}

	public static void main(String[] args) {
	}

	/**
	 * Mutable out-parameter that lets getSelfDefExtensionData return a type label along with the
	 * parsed object; its value stays null until SetType is called.
	 */
	private class DERObjectType {
		private String Type = null;

		public void SetType(String value) {
			this.Type = value;
		}

		public String GetType() {
			return Type;
		}
	}
}
