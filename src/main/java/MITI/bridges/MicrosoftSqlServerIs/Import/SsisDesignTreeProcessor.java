package MITI.bridges.MicrosoftSqlServerIs.Import;

import MITI.EtlBridgeLib.DesignTreeProcessor;
import MITI.bridges.javabridge.JavaBridge;
import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;
import MITI.sdk.MIRDirectoryStructureModel;
import MITI.sdk.MIRFolder;
import MITI.sdk.MIRFolderContent;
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
	 * Logs what the post-processing could not parse, with the package and the task it came from: the model path
	 * names the folders from the directory structure down to the task, the package being the last package folder.
	 */
	public void logParseErrorEntriesSSIS() {
		for (ParseErrorEntry entry : getParseErrorEntries()) {
			String[] path = entry.getModelPath().replaceFirst("^/", "").split("/");
			String packageName = "";
			MIRFolderContent content = directoryStructure.getFolderContent(path[0]);
			for (int i = 1; content != null; i++) {
				if (content.getNativeType().equals("Package")) packageName = content.getName();
				content = i < path.length && content instanceof MIRFolder ? ((MIRFolder) content).getFolderContent(path[i]) : null;
			}
			MBC_SSISDX.WRN_NOT_PARSED.log(packageName, path[path.length - 1], entry.getMessage());
		}
	}
}
