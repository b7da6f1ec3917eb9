package MITI.bridges.MicrosoftSqlServerIs.Import;

import MITI.EtlBridgeLib.DesignTreeProcessor;
import MITI.bridges.javabridge.JavaBridge;
import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;
import MITI.sdk.MIRDirectoryStructureModel;
import MITI.sdk.mix.MIRMixManager;
import MITI.util.log.MIRLogger;

/**
 * The SSIS bridge's post-processor: routes the run and post-processes the imported directory structure.
 */
public class SsisDesignTreeProcessor extends DesignTreeProcessor {

	public SsisDesignTreeProcessor(JavaBridge bridge, MIRLogger logger, MIRMixManager mixManager,
			MIRDirectoryStructureModel directoryStructure, String miscellaneous) {
		super(bridge, logger, mixManager, directoryStructure, miscellaneous);
	}

	/**
	 * Logs what the post-processing could not parse, with the package and the task it came from
	 * (a model path is /package folder/.../task).
	 */
	public void logParseErrorEntriesSSIS() {
		for (ParseErrorEntry entry : getParseErrorEntries()) {
			String[] path = entry.getModelPath().replaceFirst("^/", "").split("/");
			MBC_SSISDX.WRN_NOT_PARSED.log(path[0], path[path.length - 1], entry.getMessage());
		}
	}
}
