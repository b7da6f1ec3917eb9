// Stand-in for the maker's ETL bridge library. It links attributes through feature maps for real; the
// post-processing that parses the SQL of the models and resolves their lineage is not rebuilt: execute()
// only saves the directory structure, and startPostProcessor() has no cached result to give (null).
package MITI.EtlBridgeLib;

import MITI.MIRException;
import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.bridges.javabridge.JavaBridge;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRDirectoryStructureModel;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.mix.MIRMixManager;
import MITI.util.log.MIRLogger;

import java.util.ArrayList;
import java.util.List;

public class DesignTreeProcessor {

	/** What the post-processing could not parse, and in which model. */
	public static class ParseErrorEntry {
		private final String modelPath, message;

		public ParseErrorEntry(String modelPath, String message) {
			this.modelPath = modelPath;
			this.message = message;
		}

		public String getModelPath() {
			return modelPath;
		}

		public String getMessage() {
			return message;
		}
	}

	protected final JavaBridge bridge;
	protected final MIRLogger logger;
	protected final MIRMixManager mixManager;
	protected final MIRDirectoryStructureModel directoryStructure;
	protected final String miscellaneous;
	protected final List<ParseErrorEntry> parseErrorEntries = new ArrayList<>();

	public DesignTreeProcessor(JavaBridge bridge, MIRLogger logger, MIRMixManager mixManager, MIRDirectoryStructureModel directoryStructure,
			String miscellaneous) {
		this.bridge = bridge;
		this.logger = logger;
		this.mixManager = mixManager;
		this.directoryStructure = directoryStructure;
		this.miscellaneous = miscellaneous;
	}

	/** The result of an earlier post-processing to give back instead of importing; none here. */
	public MIRDirectoryStructureModel startPostProcessor() throws MIRException {
		return null;
	}

	/** Post-processes the imported directory structure, then saves it. */
	public void execute() throws MIRException {
		mixManager.saveDirectoryStructure(directoryStructure);
	}

	public List<ParseErrorEntry> getParseErrorEntries() {
		return parseErrorEntries;
	}

	/** Maps the source attribute onto the target one, in the feature map whose destination is the target. */
	public static MIRFeatureMap linkAttributes(MIRFeature source, MIRFeature target, String operation) {
		MIRFeatureMap map = MIRBridgeLib.getDestinationOfFeatureMap(target, true);
		if (map == null) return null;
		map.addSourceFeature(source);
		MIRClassifierMap classifierMap = map.getClassifierMap();
		if (source.getClassifier() != null && !classifierMap.getSourceClassifiers().contains(source.getClassifier())) {
			classifierMap.addSourceClassifier(source.getClassifier());
		}
		if (operation != null) map.setOperation(operation);
		return map;
	}

	/** Maps the reader's source column of that name onto its attribute (the operation names the column). */
	public static MIRFeatureMap linkReaderAttributes(String sourceName, MIRFeature target) {
		MIRFeatureMap map = MIRBridgeLib.getDestinationOfFeatureMap(target, true);
		map.setOperation(sourceName);
		for (var classifier : map.getClassifierMap().getSourceClassifiers()) {
			MIRFeature source = classifier.getFeature(sourceName);
			if (source != null) map.addSourceFeature(source);
		}
		return map;
	}

	/** Maps the writer's attribute onto its target column of that name, in the writer's classifier map. */
	public static MIRFeatureMap linkWriterAttributes(MIRFeature source, String targetName, MIRClassifierMap classifierMap) {
		MIRFeature target = classifierMap == null || classifierMap.getDestinationClassifier() == null ? null
			: classifierMap.getDestinationClassifier().getFeature(targetName);
		MIRFeatureMap map = target == null ? null : target.getDestinationOfFeatureMap();
		if (map == null) {
			map = new MIRFeatureMap();
			if (target != null) map.addDestinationFeature(target);
			if (classifierMap != null) classifierMap.addFeatureMap(map);
		}
		map.addSourceFeature(source);
		map.setOperation(targetName);
		return map;
	}
}
