/*
 * Runs the import bridge on a package and checks the written model: one directory structure model
 * with an empty or "-pp false" miscellaneous option, and a second run in one process naming only
 * its own package.
 */
package MITI.bridges.MicrosoftSqlServerIs.Import;

import static org.junit.jupiter.api.Assertions.assertEquals;

import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;

import org.junit.jupiter.api.Test;

class PostProcessorTest {

	@Test
	void directoryStructureSavedOnceWithOrWithoutPostProcessing() throws Exception {
		for (String misc : new String[] { "", "-pp false" }) {
			Run run = Run.of(Run.input("dir/A.dtsx"), MBC_SSISDX.BP_MISCELLANEOUS, misc);
			assertEquals(1, run.all("/Mix/DirectoryStructureModel").size(), misc);
		}
	}

	@Test
	void runsInOneProcessDoNotMixTheirPackages() throws Exception {
		// The result is dropped; only what this run leaves behind in the process matters.
		Run.of(Run.input("dir/A.dtsx"));
		Run second = Run.of(Run.input("dir/B.dtsx"));
		assertEquals("B", second.one("/Mix/DirectoryStructureModel/Folder[@nativeType='Package']").getAttribute("name"));
	}
}
