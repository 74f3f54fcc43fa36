/*
 * Serializable description of one certificate as plain fields, with no checks and no derived
 * values. DSign passes ailas to PKCS7Signer.sign as the name of the signing key, and writes
 * stringSerialNumber as a seal's cert_id and subject as its user_id. ScanActivity also signs with
 * ailas.
 */
package cn.com.talvevo.pnxclient.pojo;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

/**
 * A certificate as the SDK lists it.
 */
public class CertEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ailas;

	private String subject;

	private String issuer;

	/**
	 * Separate from stringSerialNumber: setting one never updates the other, so code that reads
	 * either one needs it set on its own.
	 */
	private BigInteger serialNumber;

	private String stringSerialNumber;

	/**
	 * Date is mutable, and the getters return the stored object itself, so changing a returned
	 * date changes this entry too.
	 */
	private Date notBefore;

	private Date notAfter;

	/**
	 * Defaults to 0 when never set.
	 */
	private int version;

	private String signalGid;

	private String keyType;

	public String getAilas() {
		return ailas;
	}

	public void setAilas(String ailas) {
		this.ailas = ailas;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getStringSerialNumber() {
		return stringSerialNumber;
	}

	public void setStringSerialNumber(String stringSerialNumber) {
		this.stringSerialNumber = stringSerialNumber;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getSignalGid() {
		return signalGid;
	}

	public void setSignalGid(String signalGid) {
		this.signalGid = signalGid;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

}
