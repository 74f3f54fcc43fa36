/*
 * Checks that data put into a seal by DallaVexUtil.createSeal comes back from decSeal with the
 * same PIN, and that malformed seal strings decode to an empty string. It also checks that decFile
 * gives zero for an existing file and nonzero for a missing one.
 */
package dallaVex;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class DallaVexUtilTest {

	private final DallaVexUtil util = new DallaVexUtil();

	@Test
	public void createdSealGivesBackItsData() {
		String seal = util.createSeal(1, "MIIBp10", "1234", "印章数据", 96, 2);
		assertEquals("印章数据", util.decSeal(seal, "sign", "1234"));
	}

	@Test
	public void unreadableSealGivesEmpty() {
		assertEquals("", util.decSeal("not a seal", "sign", "1234"));
		assertEquals("", util.decSeal("ES|1|96|2|00|00|zz", "sign", "1234"));
	}

	@Test
	public void decFileFindsOnlyPresentFile() throws Exception {
		File f = File.createTempFile("seal", ".dat");
		f.deleteOnExit();
		// createTempFile has already made the file, so it exists in the parent folder that decFile
		// searches.
		assertEquals(0, util.decFile(f.getName(), f.getParent(), "."));
		assertNotEquals(0, util.decFile(f.getName() + ".missing", f.getParent(), "."));
	}
}
