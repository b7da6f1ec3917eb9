// Stand-in for the maker's shared bridge library: the members the bridge calls.
package MITI.bridges.bridgelib;

import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRTransformation;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MIRBridgeLib {

	/** The classifier map whose destination is the classifier, created in the classifier's owner when asked. */
	public static MIRClassifierMap getDestinationOfClassifierMap(MIRClassifier classifier, boolean create) {
		MIRClassifierMap map = classifier.getDestinationOfClassifierMap();
		if (map == null && create) {
			map = new MIRClassifierMap();
			map.addDestinationClassifier(classifier);
			MIRObject owner = classifier.getParent();
			if (owner instanceof MIRTransformation) ((MIRTransformation) owner).addClassifierMap(map);
			else if (owner instanceof MIRDiModel) ((MIRDiModel) owner).addClassifierMap(map);
		}
		return map;
	}

	/** The feature map whose destination is the feature, created in its classifier's map when asked. */
	public static MIRFeatureMap getDestinationOfFeatureMap(MIRFeature feature, boolean create) {
		MIRFeatureMap map = feature.getDestinationOfFeatureMap();
		if (map == null && create && feature.getClassifier() != null) {
			map = new MIRFeatureMap();
			map.addDestinationFeature(feature);
			getDestinationOfClassifierMap(feature.getClassifier(), true).addFeatureMap(map);
		}
		return map;
	}

	public static void addControlFeature(MIRFeatureMap map, MIRFeature feature) {
		if (map != null && feature != null) map.addControlFeature(feature);
	}

	public static MIRFeature getFeatureByPosition(MIRClassifier classifier, short position) {
		if (classifier == null) return null;
		return classifier.getFeatures().stream().filter(f -> f.getPosition() == position).findFirst().orElse(null);
	}

	public static String getPhysicalName(MIRElement element) {
		return element.getPhysicalName().isEmpty() ? element.getName() : element.getPhysicalName();
	}

	/** The model's store connection of that name, or its connection package of that name when one is given. */
	public static MIRElement getConnectionNamespace(MIRDiModel model, String connectionName, String packageName) {
		MIRStoreConnection connection = model.getStoreConnection(connectionName);
		return connection == null || packageName == null ? connection : connection.getConnectionPackage(packageName);
	}

	public static MIRStoreConnection getStoreConnection(MIRElement namespace) {
		for (MIRObject o = namespace; o != null; o = o.getParent()) {
			if (o instanceof MIRStoreConnection) return (MIRStoreConnection) o;
		}
		return null;
	}

	public static File makeTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix);
	}

	public static File makeTempDir(String prefix) {
		try {
			return Files.createTempDirectory(prefix).toFile();
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Copies a text file without the characters that XML 1.0 forbids. */
	public static void removeInvalidXmlChars(File in, File out) throws IOException {
		String text = new String(Files.readAllBytes(in.toPath()), StandardCharsets.UTF_8);
		StringBuilder clean = new StringBuilder();
		text.codePoints().filter(MIRBridgeLib::isXmlChar).forEach(clean::appendCodePoint);
		Files.write(out.toPath(), clean.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static boolean isXmlChar(int c) {
		return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || c >= 0x10000;
	}
}
