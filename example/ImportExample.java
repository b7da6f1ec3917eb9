// Does the host's part for one import: fills the bridge options, creates the mix manager on the output file,
// runs the bridge and says where the model went.
// Usage: ImportExample INPUT OUTPUT [-password PASSWORD] [-values VARIABLE_VALUES_FILE] [-misc "MISCELLANEOUS"]
// INPUT is a package (.dtsx), a folder of packages or a packages XML; OUTPUT is the XML file the model is written to.

import MITI.MIRException;
import MITI.bridges.MicrosoftSqlServerIs.Import.MicrosoftSqlServerIsImport;
import MITI.bridges.javabridge.BridgeOptions;
import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;
import MITI.sdk.mix.MIRMixManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImportExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: ImportExample INPUT OUTPUT [-password PASSWORD] [-values FILE] [-misc \"OPTIONS\"]");
			System.exit(2);
		}
		BridgeOptions options = new BridgeOptions();
		File input = new File(args[0]).getAbsoluteFile();
		// A folder goes to the directory option and anything else to the file option, as an
		// absolute path.
		options.setValue(input.isDirectory() ? MBC_SSISDX.BP_DIR_I : MBC_SSISDX.BP_FILE_I, input.getPath());
		// Options come in pairs after INPUT and OUTPUT; a flag with no value, or an unknown one,
		// exits with status 2 before the output file is opened.
		for (int i = 2; i < args.length; i += 2) {
			if (i + 1 == args.length) {
				System.err.println("Missing value for option " + args[i]);
				System.exit(2);
			}
			switch (args[i]) {
			case "-password": options.setValue(MBC_SSISDX.BP_PACKAGE_PASSWORD, args[i + 1]); break;
			case "-values": options.setValue(MBC_SSISDX.BP_VARIABLE_VALUES_FILE, args[i + 1]); break;
			case "-misc": options.setValue(MBC_SSISDX.BP_MISCELLANEOUS, args[i + 1]); break;
			default: System.err.println("Unknown option " + args[i]); System.exit(2);
			}
		}
		// The output file is created or emptied before the bridge runs. A bridge error prints its
		// message and exits with status 1.
		try (OutputStream out = new FileOutputStream(args[1])) {
			new MicrosoftSqlServerIsImport().run(options, new MIRMixManager(out));
		}
		catch (MIRException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
		System.out.println("Model written to " + new File(args[1]).getAbsolutePath());
	}
}
