/*
 * Stand-in for the hardware card's crypto library behind the "JHARD_ANDROID" session: the soft
 * library, with card key handles resolved by the card stand-in (HardCardManager), which checks
 * the PIN.
 */
package cn.com.talvevo.ida.util.pki.cipher.lib;

import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;

import java.io.InputStream;

public class JHardLib extends JSoftLib {

	@Override
	public String getCfgTagName() throws PKIException {
		return "JHARD_ANDROID";
	}

	@Override
	public byte[] sign(Mechanism mechanism, JKey prvKey, byte[] sourceData) throws PKIException {
		return super.sign(mechanism, HardCardManager.resolve(prvKey), sourceData);
	}

	@Override
	public byte[] sign(Mechanism mechanism, JKey prvKey, InputStream sourceData) throws PKIException {
		return super.sign(mechanism, HardCardManager.resolve(prvKey), sourceData);
	}

	@Override
	public byte[] decrypt(Mechanism mechanism, JKey deKey, byte[] encryptedData) throws PKIException {
		return super.decrypt(mechanism, HardCardManager.resolve(deKey), encryptedData);
	}
}
