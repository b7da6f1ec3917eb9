package MITI.bridges.MicrosoftSqlServerIs.Import;

import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;
import MITI.util.Exec;
import MITI.util.file.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Exports packages from an SSIS server into a packages XML (main.xml in the output folder), by running the
 * host's SSIS repository export as an external command. The command is the system property
 * ssis.export.command (words separated by spaces), by default the host's own "mimb".
 */
public class MicrosoftSqlServerBridgeMIMBTask {

	public static final String EXPORT_COMMAND = "ssis.export.command";

	private final String server;
	private final String api;
	private final String packages;
	private final String mode;
	private final String outputDir;

	public MicrosoftSqlServerBridgeMIMBTask(String server, String api, String packages, String mode, String outputDir) {
		this.server = server;
		this.api = api;
		this.packages = packages;
		this.mode = mode;
		this.outputDir = outputDir;
	}

	/**
	 * Runs the export: -server SERVER -api VERSION -packages "P1;P2" MODE OUTPUT_DIR.
	 * @return whether it succeeded and wrote main.xml in the output folder
	 */
	public boolean call() {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty(EXPORT_COMMAND, "mimb").trim().split("\\s+")));
		command.addAll(Arrays.asList("-server", server, "-api", api, "-packages", packages, mode, outputDir));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int exitCode;
		try {
			exitCode = Exec.exec(command.toArray(new String[0]), null, new File(outputDir), new PrintStream(output), new PrintStream(output), FileUtil.UTF8);
		}
		catch (IOException e) {
			MBC_SSISDX.ERROR_MSG.log(e.getMessage());
			return false;
		}
		if (output.size() > 0) {
			MBC_SSISDX.INFO_MSG.log(output.toString().trim());
		}
		return exitCode == 0 && new File(outputDir, "main.xml").isFile();
	}
}
