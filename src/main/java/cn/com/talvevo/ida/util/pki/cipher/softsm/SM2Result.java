package cn.com.talvevo.ida.util.pki.cipher.softsm;

import java.math.BigInteger;

/**
 * An SM2 signature (r, s), and the R that a verification computes (equal to r when it holds).
 */
public class SM2Result {

	public BigInteger r;

	public BigInteger s;

	public BigInteger R;
}
