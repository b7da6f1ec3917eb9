/*
 * Checks that the import follows packages a main package references, exporting them through an
 * external command. Before all tests, the bridge's export command property is set; after all tests
 * it is cleared so later tests in the process don't inherit it. Each test runs one input and
 * queries the written model by XPath.
 */
package MITI.bridges.MicrosoftSqlServerIs.Import;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReferencedPackagesTest {

	@BeforeAll
	static void exportFromLocalStore() {
		// Uses the running JVM's java binary, with target/classes as class path, so compiled main
		// classes must exist first; the store property points the export at the test store folder.
		System.setProperty(MicrosoftSqlServerBridgeMIMBTask.EXPORT_COMMAND, String.join(" ",
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dssis.package.store=" + Run.input("store"),
			"-cp", Paths.get("target/classes").toAbsolutePath().toString(), "MITI.mimb.MicrosoftSqlServerRepositoryExport"));
	}

	@AfterAll
	static void reset() {
		System.clearProperty(MicrosoftSqlServerBridgeMIMBTask.EXPORT_COMMAND);
	}

	@Test
	void referencedPackageIsExportedAndImportedUnderItsFolder() throws Exception {
		Run run = Run.of(Run.input("execpkg/Main.dtsx"));
		run.one("/Mix/DirectoryStructureModel/Folder[@name='Main' and @nativeType='Package']");
		run.one("/Mix/DirectoryStructureModel/Folder[@name='Shared']/Folder[@name='Child' and @nativeType='Package']");
		run.one("/Mix/DiDesignContent[@name='Child SQL']");
	}

	@Test
	void packageMissingFromServerLeavesTheFirstImported(@TempDir Path dir) throws Exception {
		Path main = dir.resolve("Main.dtsx");
		// The copy swaps the reference \Shared\Child for \Shared\Nope, a path the store lacks.
		Files.writeString(main, Files.readString(Run.input("execpkg/Main.dtsx")).replace("\\Shared\\Child", "\\Shared\\Nope"));
		Run run = Run.of(main);
		run.one("/Mix/DirectoryStructureModel/Folder[@name='Main']");
		// The main package still imports, no Shared folder is written, and the log names the
		// missing path with forward slashes.
		assertEquals(0, run.all("//Folder[@name='Shared']").size());
		assertTrue(run.log.contains("'/Shared/Nope' not found"), run.log);
	}

	@Test
	void packagesReferencedByImportedPackagesAreImportedOnce() throws Exception {
		// Nested runs /Chain/Parent and /Common on two servers; Parent runs /Chain/Leaf and /Common again
		Run run = Run.of(Run.input("execpkg/Nested.dtsx"));
		// Leaf is reached only through Parent; Common is referenced twice but must appear once,
		// since one() fails on any other count.
		run.one("/Mix/DirectoryStructureModel/Folder[@name='Chain']/Folder[@name='Leaf' and @nativeType='Package']");
		run.one("/Mix/DiDesignContent[@name='Leaf SQL']");
		run.one("/Mix/DirectoryStructureModel/Folder[@name='Common' and @nativeType='Package']");
		run.one("/Mix/DiDesignContent[@name='Common SQL']");
	}
}
