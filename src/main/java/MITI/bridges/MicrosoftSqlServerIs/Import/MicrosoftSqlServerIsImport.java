/*
 * Imports SSIS package XML into a MIR directory structure model: a single package file, a
 * repository XML listing folders, packages and projects, or a directory of .dtsx files. run checks
 * the options, optionally backs up the input, and first offers the work to
 * SsisDesignTreeProcessor, returning its result when that is not null. Otherwise processRepository
 * parses the input (decrypting it through dtutil when needed) and reads parameters and connection
 * managers. processPackage then walks each package's executables recursively, building a design
 * content per supported task, activity steps for the control flow and step references for
 * precedence constraints. Static fields (current XML roots, directory structure, statistics,
 * logger) and instance maps (connections, referenced and already-loaded packages) are shared, so
 * packages are handled one at a time. Packages named by Execute Package tasks are exported and
 * imported afterwards by the same path.
 */
package MITI.bridges.MicrosoftSqlServerIs.Import;

import MITI.EtlBridgeLib.DesignTreeProcessor;
import MITI.MIRException;
import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.bridges.bridgelib.MIRTypeLib;
import MITI.bridges.bridgelib.SAXErrorHandler;
import MITI.bridges.javabridge.BridgeOptions;
import MITI.bridges.javabridge.JavaBridge;
import MITI.bridges.javabridge.ModelTest;
import MITI.bridges.javabridge.MultiModelImport;
import MITI.bridges.profiles.ProfileIds;
import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;
import MITI.messages.MIRModelBridge.BLIB;
import MITI.sdk.MIRActivityStep;
import MITI.sdk.MIRClass;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRConnectionDataSet;
import MITI.sdk.MIRContainerStep;
import MITI.sdk.MIRContent;
import MITI.sdk.MIRDatabaseSchema;
import MITI.sdk.MIRDate;
import MITI.sdk.MIRDelimitedFileDescriptor;
import MITI.sdk.MIRDiDesignContent;
import MITI.sdk.MIRDiEmbedding;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRDirectoryStructureModel;
import MITI.sdk.MIRElement;
import MITI.sdk.MIREmbeddedCallStep;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFolder;
import MITI.sdk.MIRFolderContent;
import MITI.sdk.MIRGenericConnectedTransformation;
import MITI.sdk.MIRGenericTransformation;
import MITI.sdk.MIRMetadataOrigin;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRPropertyValue;
import MITI.sdk.MIRReaderTransformation;
import MITI.sdk.MIRStepReference;
import MITI.sdk.MIRStoreModel;
import MITI.sdk.MIRTransformationDataAttribute;
import MITI.sdk.MIRTransformationDataSet;
import MITI.sdk.MIRWriterTransformation;
import MITI.sdk.mix.MIRMixManager;
import MITI.sdk.util.ObjectCollector;
import MITI.statistics.Statistics;
import MITI.util.Exec;
import MITI.util.MachineInfo;
import MITI.util.StringUtil;
import MITI.util.XmlUtil;
import MITI.util.file.FileUtil;
import MITI.util.log.MIRLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Single-run import bridge; run stores this instance in bridgeInstance, and the task builders
 * register each new model and its source element through that reference.
 */
public class MicrosoftSqlServerIsImport extends JavaBridge implements MultiModelImport, ModelTest {

	/**
	 * Set at the start of run; used at the end to save the directory structure when
	 * post-processing is switched off.
	 */
	public static MIRMixManager xmiManager;
	/**
	 * Assigned to this at the start of run; every task builder writes into mappetObject through it
	 * rather than through this.
	 */
	public static MicrosoftSqlServerIsImport bridgeInstance = null;

	/**
	 * Created together with the directory structure; processDataFlow adds counts to it and run
	 * writes its CSV form into the metadata origin description.
	 */
	public static Statistics statistic = null;

	// Maps each created model to the SSIS element it was built from
	public TreeMap<MIRObject, Element> mappetObject = new TreeMap<>();

	/**
	 * Created lazily by createDirectoryStucuture and reused by later processRepository calls, so
	 * packages loaded for Execute Package references land in the same model; run may also replace
	 * it with the design-tree processor's result.
	 */
	static MIRDirectoryStructureModel directoryStructure = null;

	public static MIRLogger logger = null;

	/**
	 * Root element of the most recently parsed file, written by decryptFile; processRepository
	 * copies it into pmRepositoryRoot right after parsing.
	 */
	public static Element pmImportRoot = null;
	public static Element pmRepositoryRoot = null;
	/**
	 * Root of the package being processed, set at the start of processPackage and read there for
	 * the format version and object name.
	 */
	public static Element pmPackageRoot = null;
	/**
	 * Executable currently being handled; each processExecutables level sets it per child and
	 * resets it to null when the level ends, so after a nested call returns it stays null until
	 * the next sibling sets it.
	 */
	public static Element pmTaskRoot = null;

	/**
	 * Key/value pairs from the miscellaneous option; stays empty when that option is absent, so
	 * every lookup then yields its default.
	 */
	private Map<String, String> miscelleniousMap = new HashMap<>();
		

	/**
	 * Reset to MIRDate.NONE by run and stamped on every task content and on the directory
	 * structure.
	 */
	static MIRDate lastModificationTime;
	static String defaultDbType       = "MICROSOFT SQL SERVER";
	static final String defaultFileType = "Flat File";
	/**
	 * Path of the variable values file from the options; the empty string means no file was given.
	 */
	String variableValuesFile = "";

        /**
         * Raw miscellaneous option text, handed unchanged to SsisDesignTreeProcessor.
         */
        String miscellaneous = "";

	/**
	 * Overwritten from the PackageFormatVersion property of each root or package as it is read, so
	 * it holds the value of the last one seen.
	 */
	int packageFormatVersion = 0;

	/**
	 * Cache for createGlobalParameterModel; once set, data flow contents get it attached as a
	 * parameter content.
	 */
	MIRDiDesignContent globalParameterModel = null;
	HashMap<String, String> aliasConnectionNames = new HashMap<>();
	/**
	 * Connections keyed by id and, when it differs, also by DTS id, so a lookup by either key
	 * finds the same object.
	 */
	HashMap<String, Connection> connections = new HashMap<>();
	/**
	 * Package folders by native id; loadReferencedPackages checks it to skip packages already
	 * imported.
	 */
	HashMap<String, MIRFolderContent> packagesNativeIds = new HashMap<>();
	/**
	 * Package names requested by Execute Package tasks, grouped by the connection id that locates
	 * them; drained by loadReferencedPackages.
	 */
	HashMap<String, SortedSet<String>> referencedPackages = new HashMap<>();
	Transformer transformer = null;
	/**
	 * Created in run before processRepository; every parameter and variable read, evaluation and
	 * clear goes through it, so it must exist before any package is processed.
	 */
	ConfigurationManager configurationManager;

	/**
	 * Process miscellanious arguments
	 * @param args miscellaneous options
	 */
	private void processMiscellaneous(String args) {
		// Replaces the whole map, so values from an earlier call are dropped rather than merged.
		miscelleniousMap = Exec.getArguments(args);
	}

	/**
	 * Returns the stored value even when it is an empty string; the default applies only when the
	 * key is absent.
	 */
	public String getMiscellaneous(String key, String defaultValue) {
		String value = miscelleniousMap.get(key);
		if (value != null) return value;
		return defaultValue;
	}

	/**
	 * A key present with an empty value counts as a bare flag and is true; TRUE and YES in any
	 * case are true; any other value is false. For example "-pp" given as "no" yields false, while
	 * a missing "-pp" yields defaultValue.
	 */
	public boolean getMiscellaneousBoolean(String key, boolean defaultValue) {
		String value = miscelleniousMap.get(key);
		if (value != null) {
			if (value.isEmpty() || value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("YES")) {
				return true;
			}
			return false;
		}
		return defaultValue;
	}

	/**
	 * Built at most once per instance: later calls return the cached content whatever file they
	 * pass. The content is named after the file, uses its path as native id and its modification
	 * time, and holds one DI model that configurationManager fills from the file, so
	 * configurationManager must already exist.
	 */
	private MIRDiDesignContent createGlobalParameterModel(MIRDirectoryStructureModel aDirectoryStructureModel, File variableFile) throws MIRException {
		if (globalParameterModel != null) {
			return globalParameterModel;
		}
		globalParameterModel = new MIRDiDesignContent();
		globalParameterModel.setName(Util.getFileName(variableFile.getName()));
		globalParameterModel.setNativeId(variableFile.getPath());
		globalParameterModel.setLastModificationTime(new MIRDate(variableFile.lastModified()));
		globalParameterModel.setNativeType("Parameters");
		aDirectoryStructureModel.addFolderContentUniqueName(globalParameterModel);
		
		MIRDiModel diModel = new MIRDiModel();
		diModel.setName(Util.getFileName(variableFile.getName()));
		globalParameterModel.addModel(diModel);
		configurationManager.readGlobalParameters(variableFile, diModel);
		return globalParameterModel;
	}
	
	void setVersion(Element e, MIRModel aMirObject, MIRContent aContent) {
	}
	
	/**
	 * Linear scan of the direct activity steps of a DI model or container step, comparing native
	 * ids; nested containers are not searched and any other object type yields null. Precedence
	 * constraints are therefore resolved only between siblings of one parent.
	 */
	static MIRActivityStep getAcivityStep(MIRObject mirO, String nativeId) {
		Iterator iter = null;
		if (mirO.isInstanceOf((short) 258)) {
			iter = ((MIRDiModel) mirO).getActivityStepIterator();
		} else if (mirO.isInstanceOf((short) 315)) {
			iter = ((MIRContainerStep) mirO).getActivityStepIterator();
		}

		while (iter != null && iter.hasNext()) {
			MIRActivityStep step = (MIRActivityStep) iter.next();
			if (step.getNativeId().equals(nativeId)) {
				return step;
			}
		}
		return null;
	}

	/**
	 * Objects that are neither a DI model nor a container step are ignored without error, so the
	 * step is then left unattached.
	 */
	static void addAcivityStep(MIRObject mirO, MIRActivityStep step) {
		if (mirO.isInstanceOf((short) 258)) {
			((MIRDiModel) mirO).addActivityStep(step);
		} else if (mirO.isInstanceOf((short) 315)) {
			((MIRContainerStep) mirO).addActivityStep(step);
		}
	}

	static MIRActivityStep getActivityStep(MIRObject mirO, String nativeId) {
		if (mirO.isInstanceOf((short) 258)) {
			return ((MIRDiModel) mirO).getActivityStep(nativeId);
		} else if (mirO.isInstanceOf((short) 315)) {
			return ((MIRContainerStep) mirO).getActivityStep(nativeId);
		}
		return null;
	}

	<T extends MIRElement> void processExecutables(Element parent, MIRDiDesignContent content, MIRFolder aParentFolder,
			T mirParent, ArrayList<String> parentContainerNames) throws MIRException {

		// Handles each direct child executable in document order: enabled supported types get a
		// design content, every named one gets an activity step under mirParent, each content is
		// linked by an embedding and its children are processed; afterwards the level's precedence
		// constraints connect the sibling steps. parentContainerNames is the chain of enclosing
		// container and task names that scopes variables; each recursion receives a copy, so
		// siblings never see each other's names.
		for (Element pmExecutable : Util.getSSISElements(parent, "DTS:Executables", "DTS:Executable")) {
			MIRDiDesignContent taskContent = null;

			String taskName = Util.getName(pmExecutable);
			// This id is what the precedence constraints below refer to, looked up under both
			// DTSID and DTS:refId.
			String taskId = Util.getSSISPropertyValue(pmExecutable, "DTSID", "DTS:refId");
			String executableType = Util.getSSISPropertyValue(pmExecutable, "ExecutableType");
			String disabledValue = Util.getSSISPropertyValue(pmExecutable, "Disabled");
			// A Disabled value of "-1" disables the executable even when getBooleanValue does not
			// treat it as true.
			boolean enabled = !Util.getBooleanValue(disabledValue) && !disabledValue.equals("-1");

			pmTaskRoot = pmExecutable;

			// Disabled executables get no content and their variables are not read, yet they still
			// receive an activity step below, marked disabled, and containers are still descended
			// into.
			if (enabled) {
				configurationManager.readTaskVariables(pmExecutable, parentContainerNames);

				// Types are matched by substring and the first matching branch wins, so the order
				// of the tests matters if one type name contains another.
				if (executableType.contains("ExecuteSQLTask")) {
					taskContent = processExecSqlTask(aParentFolder, pmExecutable, parentContainerNames);
				}
				else if (executableType.contains("DbMaintenanceTSQLExecuteTask")) {
					taskContent = processExecSqlTask(aParentFolder, pmExecutable, parentContainerNames);
					// Built exactly like an Execute SQL task; only the native type differs.
					taskContent.setNativeType("DbMaintenanceTSQLExecuteTask");
				}
				else if (executableType.contains("ScriptTask")) {
					taskContent = processScriptTask(aParentFolder, pmExecutable);
				}
				else if (executableType.contains("ExecuteProcess")) {
					taskContent = processExecuteProcessTask(aParentFolder, pmExecutable);
				}
				else if (executableType.contains("BulkInsertTask")) {
					taskContent = processBulkInsertTask(aParentFolder, pmExecutable);
				}
				else if (executableType.contains("Pipeline")
					|| executableType.contains("{C3BF9DC1-4715-4694-936F-D3CFDA9E42C5}")
					|| executableType.contains("{E3CFBEA8-1F48-40D8-91E1-2DEDC1EDDD56}")
					|| executableType.contains("{5918251B-2970-45A4-AB5F-01C3C588FE5A}")) { // pipeline
					// Data flows are recognised by the word Pipeline or by one of three class
					// identifier strings; the same test recurs below for naming the step.
					taskContent = processDataFlow(aParentFolder, pmExecutable, parentContainerNames);
				}
				else if (executableType.contains("FileSystemTask")) {
					taskContent = processFileSystemTask(aParentFolder, pmExecutable, parentContainerNames);
				}
				else if (executableType.contains("SendMailTask")) {					
					taskContent = processSendMailTask(aParentFolder, pmExecutable);
				}
				else if (executableType.contains("ExecutePackageTask")) {					
					// Produces no content, so taskContent stays null; the package is only recorded
					// for loadReferencedPackages.
					processExecutePackageTask(aParentFolder, pmExecutable);
				}
			}

			
			// Executables without a name get no activity step, so precedence constraints that
			// point at them find nothing and are dropped.
			if (!taskName.isEmpty()) {
				String nativeType = taskContent == null ? "" : taskContent.getNativeType();
				// Without a content native type the step type comes from the executable type: for
				// "A.B.CTask, Lib, Version=1" the first comma segment is "A.B.CTask" and its last
				// dot segment gives "CTask".
				if (nativeType.isEmpty()) {
					if (executableType.contains("Pipeline")
						|| executableType.contains("{C3BF9DC1-4715-4694-936F-D3CFDA9E42C5}")
						|| executableType.contains("{E3CFBEA8-1F48-40D8-91E1-2DEDC1EDDD56}")
						|| executableType.contains("{5918251B-2970-45A4-AB5F-01C3C588FE5A}"))
						nativeType = "DataFlowTask";
					else if (executableType.startsWith("SSIS.ExecutePackageTask"))
						nativeType = "ExecutePackageTask";
					else {
						String[] typeSegments = executableType.split(",");
						String firstSegment = typeSegments[0];
						String[] typeSegmentsDot = firstSegment.split("\\.");
						nativeType = typeSegmentsDot[typeSegmentsDot.length - 1];
					}
				}
				

				// Sequence, For Loop and Foreach Loop containers become container steps mirrored
				// by a subfolder; the recursion puts child steps inside the container step and
				// child contents inside the subfolder. "STOCK:FORLOOP" becomes native type
				// "FORLOOP".
				if (executableType.contains("STOCK:SEQUENCE")
					|| executableType.contains("STOCK:FORLOOP")
					|| executableType.contains("STOCK:FOREACHLOOP")) {
					MIRContainerStep activityStep = new MIRContainerStep();
					activityStep.setName(taskName);
					activityStep.setNativeType(executableType.replace("STOCK:", ""));
					activityStep.setNativeId(taskId);
					addAcivityStep(mirParent, activityStep);

					MIRFolder aSubFolder = new MIRFolder();
					aSubFolder.setName(taskName);
					aSubFolder.setNativeType(activityStep.getNativeType());
					// Added with a unique name using '_' so that two sibling containers with the
					// same name do not collide.
					aParentFolder.addFolderContentUniqueName(aSubFolder, '_');

					ArrayList<String> newParentContainerNames = new ArrayList<>(parentContainerNames);
					newParentContainerNames.add( taskName );

					// The container's own executables and precedence constraints are handled at
					// this nested level, against the container step.
					processExecutables(pmExecutable, content, aSubFolder, activityStep, newParentContainerNames);
				}
				else {
					// Every other named executable, including unsupported and disabled ones,
					// becomes a plain call step carrying the enabled state.
					MIREmbeddedCallStep activityStep = new MIREmbeddedCallStep();
					activityStep.setName(taskName);
					activityStep.setNativeType(nativeType);
					activityStep.setNativeId(taskId);
					activityStep.setDisabled(!enabled);

					addAcivityStep(mirParent, activityStep);
				}
			}
			
			// Only tasks that produced content get an embedding, their variables and a descent
			// into their children.
			if (taskContent != null) {
				StringBuilder embeddingName = new StringBuilder();
				embeddingName.append(taskName);
				MIRObject ancestor = mirParent;
				// The embedding name prefixes the names of all ancestors up to the DI model; a
				// task "Load" in container "Loop1" under the package model becomes "Loop1/Load".
				while (ancestor != null && !ancestor.isInstanceOf((short) 258)) {
					embeddingName.insert(0, ancestor.getName() + "/");
					ancestor = ancestor.getParent();
				}
				MIRDiEmbedding diEmb = new MIRDiEmbedding();
				diEmb.setName(embeddingName.toString());
				// The embedding's native type records the task content's native id rather than a
				// type name.
				diEmb.setNativeType(taskContent.getNativeId());
				diEmb.addClientDiDesignContent(content);
				diEmb.addSupplierDiDesignContent(taskContent);
				// Add the variables only if the model does not have them yet
				if (((MIRDiModel)taskContent.getModel()).getVariableConnectionDataSet() == null) {
					String packageName = Util.getParentContent("Package", taskContent.getFolder()).getName();
					configurationManager.addVariablesToModel((MIRDiModel)taskContent.getModel(), packageName, taskName, parentContainerNames);
				}
				// Must come after the variables are added, because the model is handed over to
				// saveAndDeleteModel here.
				Util.saveAndDeleteModel(taskContent.getModel());
				
				ArrayList<String> newParentContainerNames = new ArrayList<>(parentContainerNames);
				newParentContainerNames.add(taskName);

				// Child executables of a task are processed into the same folder and parent step,
				// with the task name appended to the container path used for variable scoping.
				processExecutables(pmExecutable, content, aParentFolder, mirParent, newParentContainerNames);
			}
		}

		/*
		 * DTS:PrecedenceConstraints contains the connectors, i.e. paths between
		 * activity steps
		 */

		for (Element pmConn : Util.getSSISElements(parent, "DTS:PrecedenceConstraints", "DTS:PrecedenceConstraint")) {
			// A constraint names its ends either in DTS:From and DTS:To attributes or, when
			// DTS:From is empty, in child DTS:Executable elements whose DTS:IsFrom of "-1" marks
			// the source; any other child is taken as the target.
			String fromId = pmConn.getAttribute("DTS:From");
			String toId   = pmConn.getAttribute("DTS:To");
			
			if (fromId.isEmpty()) {
				for (Element pmExecutable : Util.getElements(pmConn, "DTS:Executable")) {
					if (pmExecutable.getAttribute("DTS:IsFrom").equals("-1")) {
						fromId = pmExecutable.getAttribute("IDREF");
					}
					else {
						toId = pmExecutable.getAttribute("IDREF");
					}
				}
			}
			
			// Constraints missing either end are skipped.
			if (fromId.isEmpty() || toId.isEmpty()) {
				continue;
			}


			// Both ends must be direct steps of mirParent; if either is missing no reference is
			// created.
			MIRActivityStep fromStep = getAcivityStep(mirParent, fromId);
			MIRActivityStep toStep = getAcivityStep(mirParent, toId);

			if (fromStep != null && toStep != null) {
				// The reference is tied into the model only through its predecessor and successor
				// links.
				MIRStepReference stepReference = new MIRStepReference();
				stepReference.addPredecessorStepElement(fromStep);
				stepReference.addSuccessorStepElement(toStep);
			}
		}

		// Clears the current executable as this level finishes.
		pmTaskRoot = null;
	}

	/**
	 * The Connection constructor parses the element; when it yields no content the manager is
	 * ignored and not registered. Registered under its id and, when non-empty and different, under
	 * its DTS id too; a later manager with the same key replaces the earlier one. aMirObject is
	 * null for external .conmgr files.
	 */
	void processConnectionManager(Element pmConnectionManager, MIRFolderContent aMirObject) throws MIRException {
		Connection conn = new Connection(pmConnectionManager, aMirObject);

		if (conn.getContent() == null) {
			return;
		}


		MBC_SSISDX.MSG_LOADING_CONNECTION.log(conn.getObjectName(), conn.getDtsId(), conn.getId());
		connections.put(conn.getId(), conn);
		if (!conn.getDtsId().isEmpty() && !conn.getId().equals(conn.getDtsId())) {
			connections.put(conn.getDtsId(), conn);
		}
	}

	/**
	 * A non-empty native id first selects an existing child with that id, at the root when
	 * parentFolder is null or under parentFolder otherwise; an empty id always creates a new
	 * folder. New folders take the ObjectName property as name and are recorded in
	 * packagesNativeIds only when they have an id.
	 */
	MIRFolder getPackageFolder(Element pmExecutable, MIRFolder parentFolder, String nativeId) {
		MIRFolder packageFolder = null;
		if (!nativeId.isEmpty()) {
			if (parentFolder == null) {
				packageFolder = (MIRFolder) directoryStructure.getFolderContents().stream()
					.filter(item -> item.getNativeId().equals(nativeId)).findAny().orElse(null);
			} else {
				packageFolder = (MIRFolder) parentFolder.getFolderContents().stream()
					.filter(item -> item.getNativeId().equals(nativeId)).findAny().orElse(null);
			}
		}
			
		if (packageFolder == null) {
			packageFolder = new MIRFolder();
			packageFolder.setName(Util.getSSISPropertyValue(pmExecutable, "ObjectName"));
			packageFolder.setNativeType("Package");
			packageFolder.setNativeId(nativeId);
			if (!nativeId.isEmpty()) packagesNativeIds.put(nativeId, packageFolder);


			if (parentFolder == null) {
				directoryStructure.addFolderContentUniqueName(packageFolder);
			}
			else {
				parentFolder.addFolderContentUniqueName(packageFolder);
			}
		}
		return packageFolder;
	}

	MIRFolderContent processPackage(Element pmPackage, MIRFolder aParentDirectoryStructure)
			throws MIRException {

		return processPackage(pmPackage, aParentDirectoryStructure, "");
	}

	/**
	 * A folder that already has contents was imported before and is returned untouched, so a
	 * package listed twice is processed once. Otherwise package-scope parameters, variables, task
	 * variables and evaluated connections are cleared before this package's values are read, so
	 * nothing carries over from the previous package.
	 */
	MIRFolderContent processPackage(Element pmPackage, MIRFolder aParentDirectoryStructure, String nativeId)
			throws MIRException {
		pmPackageRoot = pmPackage;
		
		MIRFolder packageFolder = getPackageFolder(pmPackage, aParentDirectoryStructure, nativeId);
		if (packageFolder != null && packageFolder.getFolderContentCount() > 0) {
			return packageFolder;
		}
		
		// Read from pmPackageRoot, which was set to pmPackage just above.
		packageFormatVersion = Util.getInt(Util.getSSISPropertyValue(pmPackageRoot, "PackageFormatVersion"));
		MBC_SSISDX.MSG_PROCESSING_MODEL.log(packageFolder.getName());
		configurationManager.clearPackageParameters();
		configurationManager.clearPackageVariables();
		configurationManager.clearTaskVariables();
		// Cleared here so connection expressions are evaluated again against this package's
		// parameters and variables.
		Util.clearEvaluatedConnections();
		configurationManager.readPackageParameters(pmPackage);
		configurationManager.readPackageVariables(pmPackage);
		
		// Create the Connection Managers
		for (Element pmConnectionManager : Util.getSSISElements(pmPackage, "DTS:ConnectionManagers", "DTS:ConnectionManager")) {
			processConnectionManager(pmConnectionManager, packageFolder);
		}
		
		// Creates the internal variables store with a "Task Variables" schema holding one
		// "Variables DataSet" class.
		MIRStoreModel storeModel = Util.getInternalStoreModel(packageFolder, "Internal SSIS Variables Store", (byte)0, "");
		MIRDatabaseSchema schema = new MIRDatabaseSchema();
		schema.setName("Task Variables");
		storeModel.addDataPackage(schema);
		MIRClass taskVars = new MIRClass();
		taskVars.setName("Variables DataSet");
		taskVars.setPhysicalName("Variables DataSet");
		schema.addNamespaceElement(taskVars);
		// The package-level design content returned here provides the model that becomes the
		// parent of the top-level steps.
		MIRDiDesignContent diDesignContent = configurationManager.addParametersToProject(aParentDirectoryStructure, packageFolder, lastModificationTime, Util.getSSISPropertyValue(pmPackageRoot, "ObjectName"));
		
		// The walk starts with an empty container path, so top-level tasks are scoped to the
		// package only.
		processExecutables(pmPackage, diDesignContent, packageFolder, diDesignContent.getModel(), new ArrayList<>());

		// Saves any models still held under the package folder; mappetObject is then cleared
		// because its elements belong to this package's XML.
		saveModels(packageFolder);
		mappetObject.clear();
		return packageFolder;
	}

	/**
	 * Same construction as the other task builders: an executable design content with a unique
	 * name in the folder, a DI model mapped to the source element in mappetObject, and a single
	 * generic connected transformation named "BulkInsert".
	 */
	MIRDiDesignContent processBulkInsertTask(MIRFolder aParentFolder, Element pmExecutable) throws MIRException {
		MIRDiDesignContent diDesignContent = new MIRDiDesignContent();
		diDesignContent.setLastModificationTime(lastModificationTime);
		diDesignContent.setNativeType("BulkInsertTask");
		diDesignContent.setExecutable(true);
		Util.setNamesAndDescriptions(pmExecutable, diDesignContent);
		aParentFolder.addFolderContentUniqueName(diDesignContent, '_');
		setVersion(pmExecutable, null, diDesignContent);

		MIRDiModel diModel = new MIRDiModel();
		diModel.setNativeType(diDesignContent.getNativeType());
		Util.setNamesAndDescriptions(pmExecutable, diModel);
		diDesignContent.addModel(diModel);
		bridgeInstance.mappetObject.put(diModel, pmExecutable);

		MIRGenericConnectedTransformation bulkInsertTransformation = new MIRGenericConnectedTransformation();
		bulkInsertTransformation.setName("BulkInsert");
		diModel.addTransformation(bulkInsertTransformation);
		diModel.setNativeType(diDesignContent.getNativeType());


		// Read Archive.
		Element pmObjectData = Util.getChildElementsFirst(pmExecutable, "DTS:ObjectData", "BulkInsertTask:BulkInsertTaskData");
		if (pmObjectData != null) {
		}

		return diDesignContent;
	}

	/**
	 * Records packageName under its connection id for loadReferencedPackages; missing task data,
	 * connection or package name leaves nothing recorded. The sorted set keeps each name once, so
	 * a package referenced by several tasks is requested once per connection.
	 */
	void processExecutePackageTask(MIRFolder aParentFolder, Element pmExecutable) throws MIRException {
		Element pmExecutePackageTask = Util.getChildElementsFirst(pmExecutable, "DTS:ObjectData", "ExecutePackageTask");
		if (pmExecutePackageTask == null) {
			return;
		}
		String connectionId = Util.getElementValue(pmExecutePackageTask, "Connection");
		String packageName = Util.getElementValue(pmExecutePackageTask, "PackageName");
		if (connectionId == null || packageName == null){
			return;
		}
		SortedSet<String> packagesSet = referencedPackages.get(connectionId);
		if (packagesSet == null){
			packagesSet = new TreeSet<>();
			referencedPackages.put(connectionId, packagesSet);
		}
		if (!packagesSet.contains(packageName)){
			packagesSet.add(packageName);
		}		
	}

	/**
	 * Builds an executable design content whose model holds a writer transformation "SendMail"
	 * with one input data set; the mail fields become optional UDPs on the model and each
	 * attachment becomes a separate reader transformation.
	 */
	MIRDiDesignContent processSendMailTask(MIRFolder aParentFolder, Element pmExecutable) throws MIRException {
		MIRDiDesignContent diDesignContent = new MIRDiDesignContent();
		diDesignContent.setLastModificationTime(lastModificationTime);
		diDesignContent.setNativeType("SendMailTask");
		diDesignContent.setExecutable(true);
		Util.setNamesAndDescriptions(pmExecutable, diDesignContent);
		aParentFolder.addFolderContentUniqueName(diDesignContent, '_');
		setVersion(pmExecutable, null, diDesignContent);

		MIRDiModel diModel = new MIRDiModel();
		diModel.setNativeType(diDesignContent.getNativeType());
		Util.setNamesAndDescriptions(pmExecutable, diModel);
		diDesignContent.addModel(diModel);
		bridgeInstance.mappetObject.put(diModel, pmExecutable);
		MIRWriterTransformation sendMailTransformation = new MIRWriterTransformation();
		sendMailTransformation.setName("SendMail");
		diModel.addTransformation(sendMailTransformation);
		diModel.setNativeType(diDesignContent.getNativeType());
		
		MIRTransformationDataSet input = new MIRTransformationDataSet();
		input.setName("input");
		sendMailTransformation.addInputTransformationDataSet(input);
		
		// Read Archive.
		Element pmObjectData = Util.getChildElementsFirst(pmExecutable, "DTS:ObjectData", "SendMailTask:SendMailTaskData");
		if (pmObjectData != null) {
			Util.createUdpOptional(diModel, "From", pmObjectData.getAttribute("SendMailTask:From"));
			Util.createUdpOptional(diModel,   "To", pmObjectData.getAttribute("SendMailTask:To"));
			Util.createUdpOptional(diModel,  "Subject", pmObjectData.getAttribute("SendMailTask:Subject"));
			Util.createUdpOptional(diModel, "MessageSource", pmObjectData.getAttribute("SendMailTask:MessageSource"));
			Util.createUdpOptional(diModel,  "BCC", pmObjectData.getAttribute("SendMailTask:BCC"));
			Util.createUdpOptional(diModel,   "CC", pmObjectData.getAttribute("SendMailTask:CC"));
			
			Element pmAttachments = Util.getElementsFirst(pmObjectData, "SendMailTask:Attachments");
			if (pmAttachments != null) {
				// Attachment paths are separated by '|'; "a.txt||b.txt" splits into "a.txt", ""
				// and "b.txt", and the empty entry is skipped, giving two readers.
				String[] files = pmAttachments.getAttribute("SendMailTask:FileName").split("\\|");
				for(String file : files){
					if (!file.isEmpty()) {
						// Each attachment reader exposes one "*" attribute in an "output" data
						// set, mapped from the file name as operation.
						MIRReaderTransformation fileReader = new MIRReaderTransformation();
						fileReader.setName("Send File");
						fileReader.setConnectionName(file);
						MIRTransformationDataAttribute featureData = new MIRTransformationDataAttribute();
						featureData.setName("*");
						featureData.setLineageOption(256);
						featureData.addType(MIRTypeLib.getUndefinedBaseType(diModel));
						MIRTransformationDataSet fileOutput = new MIRTransformationDataSet();
						fileOutput.setName("output");
						fileOutput.addFeature(featureData);
						MIRClassifierMap aMap = new MIRClassifierMap();
						aMap.setOperation(file);
						aMap.addDestinationClassifier(fileOutput);
						fileReader.addClassifierMap(aMap);
						fileReader.addOutputTransformationDataSet(fileOutput);
						MIRDelimitedFileDescriptor flatFileDescriptor = new MIRDelimitedFileDescriptor() {
						};
						fileReader.addFlatFileDescriptor(flatFileDescriptor);
						// Every reader is named "Send File", so addTransformationUniqueName is
						// what keeps several attachments apart.
						diModel.addTransformationUniqueName(fileReader);
					}
				}
			}
		}
		return diDesignContent;
	}

	/**
	 * Property expressions of the executable and every attribute of the ExecuteProcessData element
	 * become UDPs on the model, each attribute under its own name; nothing is added when that
	 * element is absent.
	 */
	MIRDiDesignContent processExecuteProcessTask(MIRFolder aParentFolder, Element pmExecutable) throws MIRException {
		MIRDiDesignContent diDesignContent = new MIRDiDesignContent();
		diDesignContent.setLastModificationTime(lastModificationTime);
		diDesignContent.setNativeType("ExecuteProcess");
		Util.setNamesAndDescriptions(pmExecutable, diDesignContent);
		aParentFolder.addFolderContentUniqueName(diDesignContent, '_');
		setVersion(pmExecutable, null, diDesignContent);

		MIRDiModel diModel = new MIRDiModel();
		Util.setNamesAndDescriptions(pmExecutable, diModel);
		diModel.setNativeType(diDesignContent.getNativeType());
		diDesignContent.addModel(diModel);
		
		MIRGenericTransformation txGenericProcess = new MIRGenericTransformation();
		txGenericProcess.setName("Process");
		diModel.addTransformation(txGenericProcess);
		bridgeInstance.mappetObject.put(diModel, pmExecutable);

		// Read Archive.
		Element pmObjectData = Util.getChildElementsFirst(pmExecutable, "DTS:ObjectData", "ExecuteProcessData");
		if (pmObjectData != null) {
			for (Element pmPropertyExpression : Util.getElements(pmExecutable, "DTS:PropertyExpression")) {
				//TODO: Investigate where these PropertyExpressions are being used to see if creating UDPs is correct
				Util.createUdp(diModel, pmPropertyExpression.getAttribute("DTS:Name"), pmPropertyExpression.getTextContent());
			}
			NamedNodeMap processAttr = pmObjectData.getAttributes();
			for (int z = 0; z < processAttr.getLength(); z++) {
				Util.createUdp(diModel, processAttr.item(z).getNodeName(), processAttr.item(z).getNodeValue());
			}
		}
		return diDesignContent;
	}

	/**
	 * Builds a generic transformation named "ScriptProject", renamed from the project's Name
	 * attribute when that is present; the project settings become UDPs on the transformation.
	 */
	MIRDiDesignContent processScriptTask(MIRFolder aParentFolder, Element pmExecutable) throws MIRException {
		MIRDiDesignContent diDesignContent = new MIRDiDesignContent();
		diDesignContent.setLastModificationTime(lastModificationTime);
		diDesignContent.setNativeType("ScriptTask");
		Util.setNamesAndDescriptions(pmExecutable, diDesignContent);
		aParentFolder.addFolderContentUniqueName(diDesignContent, '_');
		setVersion(pmExecutable, null, diDesignContent);

		MIRDiModel diModel = new MIRDiModel();
		Util.setNamesAndDescriptions(pmExecutable, diModel);
		diDesignContent.addModel(diModel);
		bridgeInstance.mappetObject.put(diModel, pmExecutable);
		

		MIRGenericTransformation transformation = new MIRGenericTransformation();
		transformation.setName("ScriptProject");
		diModel.addTransformation(transformation);
		diModel.setNativeType(diDesignContent.getNativeType());

		// Read Archive.
		Element pmObjectData = Util.getChildElementsFirst(pmExecutable, "DTS:ObjectData", "ScriptProject");
		if (pmObjectData != null) {
			if (!pmObjectData.getAttribute("Name").isEmpty()) {
				transformation.setName(pmObjectData.getAttribute("Name"));
			}
			Util.createUdp(transformation, "VSTAMajorVersion", pmObjectData.getAttribute("VSTAMajorVersion"));
			Util.createUdp(transformation, "VSTAMinorVersion", pmObjectData.getAttribute("VSTAMinorVersion"));
			Util.createUdp(transformation, "Language", pmObjectData.getAttribute("Language"));
			Util.createUdp(transformation, "ReadOnlyVariables", pmObjectData.getAttribute("ReadOnlyVariables"));
			Util.createUdp(transformation, "ReadWriteVariables", pmObjectData.getAttribute("ReadWriteVariables"));
			
			
			// Each ProjectItem becomes an attribute of the "Project" input data set, with its
			// Encoding as stereotype and its text content as description.
			MIRTransformationDataSet dataset = new MIRTransformationDataSet();
			dataset.setName("Project");
			transformation.addInputTransformationDataSet(dataset);
			
			for (Element pmProjectItem : Util.getElements(pmObjectData, "ProjectItem")) {
				MIRTransformationDataAttribute featurePackage = new MIRTransformationDataAttribute();
				featurePackage.setName(pmProjectItem.getAttribute("Name"));
				featurePackage.setStereotype(pmProjectItem.getAttribute("Encoding"));
				featurePackage.setDescription(pmProjectItem.getTextContent());
				featurePackage.addType(Util.getUndefinedBaseType(diModel));;
				dataset.addFeature(featurePackage);
			}
		}
		return diDesignContent;
	}

	/**
	 * Builds a model whose reader and writer transformations stand for the task's source and
	 * destination paths; taskMap ties the source data set to the destination data set and is
	 * discarded when no destination results. The paths are first stored as UDPs on the model.
	 */
	MIRDiDesignContent processFileSystemTask(MIRFolder aParentFolder, Element pmExecutable, ArrayList<String> parentContainerNames) throws MIRException {
		MIRDiDesignContent diDesignContent = new MIRDiDesignContent();
		diDesignContent.setLastModificationTime(lastModificationTime);
		diDesignContent.setNativeType("FileSystemTask");
		Util.setNamesAndDescriptions(pmExecutable, diDesignContent);
		aParentFolder.addFolderContentUniqueName(diDesignContent, '_');
		setVersion(pmExecutable, null, diDesignContent);

		MIRDiModel diModel = new MIRDiModel();
		diModel.setNativeType(diDesignContent.getNativeType());
		Util.setNamesAndDescriptions(pmExecutable, diModel);
		diDesignContent.addModel(diModel);
		bridgeInstance.mappetObject.put(diModel, pmExecutable);

		// Read Archive.
		Element pmObjectData = Util.getChildElementsFirst(pmExecutable, "DTS:ObjectData", "FileSystemData");
		if (pmObjectData != null) {
			Util.createUdp(diModel, "TaskOperationType", pmObjectData.getAttribute("TaskOperationType"));
			Util.createUdp(diModel, "TaskOverwriteDestFile", pmObjectData.getAttribute("TaskOverwriteDestFile"));
			// createUdp's return value is kept because the path values drive the connection
			// lookups below; a null result skips that side.
			MIRPropertyValue sourceFile = Util.createUdp(diModel, "TaskSourcePath", pmObjectData.getAttribute("TaskSourcePath"));
			MIRPropertyValue targetFile = Util.createUdp(diModel, "TaskDestinationPath", pmObjectData.getAttribute("TaskDestinationPath"));
			
			MIRClassifierMap taskMap = new MIRClassifierMap();
			diModel.addClassifierMap(taskMap);
			
			// Package and task names scope the evaluation of connection expressions for both
			// paths.
			String packageName = Util.getParentContent("Package", diModel.getContent()).getName();
			String modelName = diModel.getName();
			
			if (sourceFile != null) {
				Connection conn = Util.getConnectionModel(sourceFile.getValue(), false);
				if (conn != null) {
					// Expressions are evaluated in the task's scope: package, task name and
					// container path.
					conn = Util.evaluateConnectionExpressions(conn, configurationManager, packageName, modelName, parentContainerNames);
					
					MIRReaderTransformation sourceFileTrans = new MIRReaderTransformation();
					sourceFileTrans.setName("TaskSourceFile");
					sourceFileTrans.setConnectionName(conn.getName());
					sourceFileTrans.addFlatFileDescriptor(conn.getDescriptor());;
					diModel.addTransformation(sourceFileTrans);
					
					// When no file data set can be built, the reader stays without output and
					// taskMap gets no source.
					MIRTransformationDataSet fileSource = conn.getFileDataSet(diModel, new MIRTransformationDataSet());
					if(fileSource != null){
						fileSource.setName("dataSet");
						taskMap.addSourceClassifier(fileSource);
						sourceFileTrans.addOutputTransformationDataSet(fileSource);
						
						MIRClassifierMap conMap = new MIRClassifierMap();
						conMap.addDestinationClassifier(fileSource);
						conMap.setOperation(sourceFileTrans.getConnectionName());
						sourceFileTrans.addClassifierMap(conMap);
					}
				}
				
			}
			if (targetFile != null) {
				Connection conn = Util.getConnectionModel(targetFile.getValue(), false);
				if (conn != null) {
					conn = Util.evaluateConnectionExpressions(conn, configurationManager, packageName, modelName, parentContainerNames);
					MIRWriterTransformation targetFileTrans = new MIRWriterTransformation();
					targetFileTrans.setName("TaskDestinationFile");
					targetFileTrans.setConnectionName(conn.getName());
					targetFileTrans.addFlatFileDescriptor(conn.getDescriptor());;
					diModel.addTransformation(targetFileTrans);
					MIRTransformationDataSet fileTaregt = conn.getFileDataSet(diModel, new MIRTransformationDataSet());
					if(fileTaregt != null){
						fileTaregt.setName("dataSet");
						taskMap.addDestinationClassifier(fileTaregt);
						targetFileTrans.addInputTransformationDataSet(fileTaregt);
						
						MIRClassifierMap conMap = new MIRClassifierMap();
						conMap.addSourceClassifier(fileTaregt);
						conMap.setOperation(targetFileTrans.getConnectionName());
						MIRConnectionDataSet cds = new MIRConnectionDataSet();
						cds.setName("File");
						conMap.addDestinationClassifier(cds);
						targetFileTrans.addConnectionDataSet(cds);
						targetFileTrans.addClassifierMap(conMap);
					}
					
					// With exactly one source data set, destination columns are linked to source
					// columns at the same position; a destination column without a source
					// counterpart at its position stays unlinked.
					if(fileTaregt != null && taskMap.getSourceClassifierCount() == 1){
						for(MIRFeature fea : fileTaregt.getFeatureByPosition()){
							MIRFeature pre = MIRBridgeLib.getFeatureByPosition(taskMap.getSourceClassifiers().first(), fea.getPosition());
							if(pre != null){
								DesignTreeProcessor.linkAttributes(pre, fea, null);
							}
						}
					}
					
					
				}
			}
			// A map without a destination, for example when only the source path resolved, is
			// deleted.
			if(taskMap.getDestinationClassifier() == null){
				taskMap.delete();
			}
		}
		return diDesignContent;
	}

	/**
	 * Builds a connected transformation "Execute SQL Task" whose query comes from the SQL task
	 * data. The connection is resolved and its expressions evaluated in the task's scope. A
	 * FileConnection source clears the statement so no query is recorded, and a Variable source
	 * replaces the variable name with its evaluated value.
	 */
	MIRDiDesignContent processExecSqlTask(MIRFolder aParentFolder, Element pmExecutable, ArrayList<String> parentContainerNames) throws MIRException {
		MIRDiDesignContent content = new MIRDiDesignContent();
		content.setLastModificationTime(lastModificationTime);
		content.setNativeType("ExecuteSQLTask");
		Util.setNamesAndDescriptions(pmExecutable, content);
		aParentFolder.addFolderContentUniqueName(content, '_');
		setVersion(pmExecutable, null, content);

		MIRDiModel diModel = new MIRDiModel();
		Util.setNamesAndDescriptions(pmExecutable, diModel);
		content.addModel(diModel);
		bridgeInstance.mappetObject.put(diModel, pmExecutable);

		MIRGenericConnectedTransformation sqlQueryTransformation = new MIRGenericConnectedTransformation();
		sqlQueryTransformation.setName("Execute SQL Task");
		diModel.addTransformation(sqlQueryTransformation);
		diModel.setNativeType(content.getNativeType());

		sqlQueryTransformation.setPositionBasedQuery(true);

		// Read Archive.
		Element pmObjectData = Util.getChildElementsFirst(pmExecutable, "DTS:ObjectData", "SQLTask:SqlTaskData");
		if (pmObjectData != null) {
			String sqlStatementSourceType = pmObjectData.getAttribute("SQLTask:SqlStmtSourceType");
			String sqlStatementSource     = pmObjectData.getAttribute("SQLTask:SqlStatementSource");
			// A missing or unresolved connection leaves the transformation without a connection
			// name but the query is still recorded.
			Connection conn               = Util.getConnectionModel(pmObjectData.getAttribute("SQLTask:Connection"), true);
			
			if (conn != null) {
				String packageName = Util.getParentContent("Package", diModel.getContent()).getName();
				String modelName = diModel.getName();
				conn = Util.evaluateConnectionExpressions(conn, configurationManager, packageName, modelName, parentContainerNames);
			}
			if (conn != null) {
				sqlQueryTransformation.setConnectionName(conn.getName());									
			}
			
			if("".equals(sqlStatementSourceType)){
				sqlStatementSourceType = "DirectInput";
			}else if(sqlStatementSourceType.equalsIgnoreCase("DirectInput") || sqlStatementSourceType.equalsIgnoreCase("FileConnection")){
				if(sqlStatementSourceType.equalsIgnoreCase("FileConnection")){
					sqlStatementSource = "";
				}
			}else if(sqlStatementSourceType.equalsIgnoreCase("Variable")){
				if (!sqlStatementSource.isEmpty()){
					sqlStatementSource = configurationManager.evaluateParameterOrVariable(diModel, sqlStatementSource, parentContainerNames);
				}
			}
			// A non-empty statement becomes the operation of a classifier map to a "Result Set"
			// connection data set after Util.trim is applied with '{' and '}', and marks the query
			// as user-defined.
			if (!sqlStatementSource.isEmpty()) {
				sqlStatementSource = Util.trim(sqlStatementSource, "{", "}");
				MIRClassifierMap aMap = new MIRClassifierMap();
				aMap.setOperation(sqlStatementSource);
				MIRConnectionDataSet dds = new MIRConnectionDataSet();
				dds.setName("Result Set");
				aMap.addDestinationClassifier(dds);
				sqlQueryTransformation.addConnectionDataSet(dds);
				sqlQueryTransformation.addClassifierMap(aMap);
				sqlQueryTransformation.setUserDefinedQuery(true);
			}
		}
		return content;
	}

	/**
	 * Generates a model for the data flow task and adds it to the package folder.
	 */
	MIRDiDesignContent processDataFlow(MIRFolder aParentFolder, Element pmExecutable, ArrayList<String> parentContainerNames) 
		throws MIRException {
		// The content is renamed to the model's physical name before being added to the folder.
		// Paths are loaded first into the static TransformationProcessor.componentPath, components
		// are ordered with it and then turned into transformations, and both static maps are
		// cleared at the end so the next data flow starts empty.
		MIRDiDesignContent diDesignContent = new MIRDiDesignContent();
		diDesignContent.setLastModificationTime(lastModificationTime);
		Util.setNamesAndDescriptions(pmExecutable, diDesignContent);
		setVersion(pmExecutable, null, diDesignContent);

		// When a variable values file was given, its parameter content is attached to every data
		// flow.
		if (globalParameterModel != null) {
			diDesignContent.addParameterDiDesignContent(globalParameterModel);
		}
		MIRDiModel diModel = new MIRDiModel();
		diModel.setName(diDesignContent.getName());
		diModel.setDescription(diDesignContent.getDescription());
		diModel.setNativeType("DataFlowTask");
		bridgeInstance.mappetObject.put(diModel, pmExecutable);
		
		diDesignContent.setName(MIRBridgeLib.getPhysicalName(diModel));
		diDesignContent.setNativeType(diModel.getNativeType());
		diDesignContent.addModel(diModel);
		aParentFolder.addFolderContentUniqueName(diDesignContent, '_');

		Element pipeLine = Util.getPipeLine(pmExecutable);
		if (pipeLine != null) {

			// Paths must be created before the components because the sort and the transformations
			// look up componentPath.
			for (Element pmPath : Util.getSSISElements(pipeLine, "paths", "path")) {
				TransformationProcessor.createPath(diModel, pmPath);
			}
			List<Element> pmComponentNodes = Util.getSSISElements(pipeLine, "components", "component");
			// Components whose inputs are already connected by a path come first
			Collections.sort(pmComponentNodes, new Comparator<Element>() {
				@Override
				public int compare(Element component1, Element component2) {
					List<Element> inputs1 = Util.getChildElements(component1, "inputs", "input");
					List<Element> inputs2 = Util.getChildElements(component2, "inputs", "input");
					String key1 = null, key2 = null;
					for (Element input : inputs1) {
						// Reverse lookup: the key whose value equals this input's id, or null when
						// no path reaches the input.
						String outputId = Util.getKeyByValue(TransformationProcessor.componentPath, Util.getId(input));
						if (outputId != null) {
							key1 = outputId;
							break;
						}
					}
					for (Element input : inputs2) {
						String outputId = Util.getKeyByValue(TransformationProcessor.componentPath, Util.getId(input));
						if (outputId != null) {
							key2 = outputId;
							break;
						}
					}
					if (key1 != null && key2 == null) {
						return -1;
					} else {
						return key1 == null && key2 != null ? 1 : 0;
					}
				}
			});

			for (Element pmComponent : pmComponentNodes) {
				// A new processor per component, sharing the configuration manager and the
				// container path.
				TransformationProcessor tx = new TransformationProcessor(configurationManager, parentContainerNames);
				MIRElement element = tx.createTransformation(diDesignContent, diModel, pmComponent);
				// Statistics are counted only for created elements that pass this isInstanceOf
				// check, one count each.
				if (element != null && element.isInstanceOf((short) 79)) {
					statistic.incCounter(diModel.getPath(false), diModel.getName(), diModel.getNativeType(), diModel.getElementType(), element.getNativeType(), element.getElementType(),
							element.getNativeType(), "", 1);
				}
			}


		}


		TransformationProcessor.componentElement.clear();
		TransformationProcessor.componentPath.clear();
		return diDesignContent;
	}

	Element loadXmlFile(File configFile) {
		Element root = null;
		try {
			DocumentBuilder db = XmlUtil.getDocumentBuilder();
			db.setEntityResolver((publicId, systemId) -> (new InputSource(new StringReader(""))));
			db.setErrorHandler(new SAXErrorHandler(logger));
			root = db.parse(configFile).getDocumentElement();
		}
		catch (ParserConfigurationException | SAXException | IOException e) {
			BLIB.ERR_UNABLE_TO_OPEN_INPUT_FILE.log(configFile.getPath(), e.getMessage());
		}

		return root;
	}

	/**
	 * Created once per static lifetime: the metadata origin records the path of the first input
	 * only, and later calls, such as for referenced package exports, return the existing model
	 * unchanged.
	 */
	MIRDirectoryStructureModel createDirectoryStucuture(File packageFile) {
		if (directoryStructure == null) {
			directoryStructure = new MIRDirectoryStructureModel();

			//Add Meta Data Origin
			MIRMetadataOrigin mirMetadtaOrigin = generateMetadataOrigin();
			directoryStructure.addMetadataOrigin(mirMetadtaOrigin);
			mirMetadtaOrigin.setFormatName("XML");
			mirMetadtaOrigin.setEncoding(BLIB.BP_ENCODING_ENUM_UTF_8.getId());//UtF-8
			mirMetadtaOrigin.setSource(packageFile.getPath());
			mirMetadtaOrigin.setProfileId(ProfileIds.MICROSOFT_SQL_SERVER_IS__PACKAGE);

			statistic = new Statistics("MicrosoftSqlServerIs", mirMetadtaOrigin.getBridgeName(), directoryStructure.getName());
		}
		return directoryStructure;
	}

	/**
	 * Input is a package or repository file, or a directory of .dtsx files. The steps run in
	 * order: parse, global parameters, project parameters from the configuration directory,
	 * external .conmgr connections, then the packages.
	 */
	void processRepository(File packageFile, String packagePassword) throws MIRException {
		directoryStructure = createDirectoryStucuture(packageFile);

		// Only a file is parsed here; for a directory each .dtsx file is parsed in the loop
		// further below.
		if (packageFile.isFile()) {
			// Decrypt and parse the first file.
			decryptFile(packageFile, packagePassword);
		}

		// Save the top level of the repository
		pmRepositoryRoot = pmImportRoot;

		File variableFile = new File(variableValuesFile);
		// Built only when a path was given and the file exists; createGlobalParameterModel caches
		// it, so repeated calls reuse the first one.
		if (variableFile.exists() && !variableValuesFile.isEmpty()){
			createGlobalParameterModel(directoryStructure, variableFile);
		}
		
		// The configuration directory is the file's parent for a file input and the directory
		// itself otherwise; project parameters and .conmgr files are read from it.
		Path configurationPath = packageFile.isFile() ? Paths.get(packageFile.getPath()).getParent() : Paths.get(packageFile.getPath());
		
		// Project parameters and evaluated values are cleared first so nothing from a previous
		// repository call, for example a referenced export, leaks into this one.
		configurationManager.clearProjectParameters();
		configurationManager.clearEvaluatedCache();
		configurationManager.readProjectParametersFromFile(configurationPath, logger);
		
		for (File file : new File(configurationPath.toString()).listFiles()) {
			// The extension test is case-insensitive, so "Db.ConMgr" is loaded too; such
			// connections belong to no folder.
			if (file.getPath().toUpperCase().endsWith(".CONMGR")) {
				Element pmConnManager = Util.loadXmlFile(file, logger);
				MBC_SSISDX.MSG_PROCESSING_EXTERNAL_CONNECTION.log(file.toPath().getFileName().toString());
				processConnectionManager(pmConnManager, null);
			}
		}
			

		if (packageFile.isFile()) {
			packageFormatVersion = Util.getInt(Util.getSSISPropertyValue(pmRepositoryRoot, "PackageFormatVersion"));
		
			directoryStructure.setName(Util.getSSISPropertyValue(pmRepositoryRoot, "ObjectName"));
			directoryStructure.setNativeType(pmRepositoryRoot.getTagName());
	
			String executableType = Util.getSSISPropertyValue(pmRepositoryRoot, "ExecutableType");
			// A root whose executable type maps to DTS:Executable is a single package; anything
			// else is treated as a repository listing folders, packages and projects.
			String mirType = Util.getMirNativeType(executableType);
	
			if (mirType.equals("DTS:Executable")) {
				MIRFolderContent subFolder = processPackage(pmRepositoryRoot, null);
				configurationManager.logUsedParametersAndVariables(subFolder.getName());
			}
			else {
				directoryStructure.setName(pmRepositoryRoot.getTagName());
				
				//Get list of folders/packages
				for (Element dl : Util.getElements(pmRepositoryRoot, "Folder")) {
					String dir = dl.getAttribute("name");
					// Folder names are split on '/', skipping empty segments, so "/A//B" resolves
					// A and then B inside A; a name with no segments leaves aFolder null and its
					// packages go to the root.
					String[] folders = dir.split("/");
					MIRFolder aFolder = null;
					for (String folder : folders) {
						if (!folder.isEmpty()) {
							aFolder = Util.getDirectoryFolder(aFolder == null ? directoryStructure : aFolder, folder, "Folder");
						}
					}
	
					for (Element pkg : Util.getElements(dl, "Package")) {
						String dtsx = pkg.getAttribute("name");
						for (Element dtstag : Util.getElements(pkg, "DTS:Executable")) {
							// The native id joins the folder name and package name, so folder
							// "/Sales" with package "Load" gives "/Sales/Load";
							// loadReferencedPackages compares referenced names against these ids.
							MIRFolderContent subFolder = processPackage(dtstag, aFolder, dir + "/" + dtsx);
							configurationManager.logUsedParametersAndVariables(subFolder.getName());
						}
					}
				}
	
				// Now process packages in the main directory structure
				for (Element dtstag : Util.getElements(pmRepositoryRoot, "DTS:Executable")) {
					// Packages directly under the root go into the root with an empty native id,
					// so they are not recorded in packagesNativeIds.
					MIRFolderContent subFolder = processPackage(dtstag, null);
					configurationManager.logUsedParametersAndVariables(subFolder.getName());
				}
				
				// Each project resets project and server parameters and the evaluated cache, and
				// sets the project name only while its packages are processed.
				for (Element projectConfiguration : Util.getElements(pmRepositoryRoot, "Project")) {
					String folderName = projectConfiguration.getAttribute("folder");
					String projectName = projectConfiguration.getAttribute("name");
					
					MBC_SSISDX.MSG_LOADING_PROJECT.log(String.format("%s\\%s", folderName, projectName));
					
					MIRFolder projectFolder = null;
					MIRFolder projectBridgeFolder = null;
					if (!folderName.isEmpty()) {
						projectFolder = Util.getDirectoryFolder(directoryStructure, folderName, "Folder");
					}
					if (!projectName.isEmpty()) {
						projectBridgeFolder = Util.getDirectoryFolder(projectFolder == null ? directoryStructure : projectFolder, projectName, "Project");
					}
					
					configurationManager.setProjectName(projectName);
					configurationManager.clearProjectParameters();
					configurationManager.clearServerParameters();
					configurationManager.clearEvaluatedCache();
					configurationManager.readServerParameters(projectConfiguration);
					configurationManager.readProjectParameters(projectConfiguration);
					
					//Read Connections first
					for (Element config : Util.getElements(projectConfiguration, "DTS:ConnectionManager")) {
						processConnectionManager(config, projectBridgeFolder);
					}
					
					for (Element config : Util.getElements(projectConfiguration, "DTS:Executable")) {
						processPackage(config, projectBridgeFolder);
					}
					configurationManager.logUsedParametersAndVariables(null);
					configurationManager.setProjectName(null);
				}
				
			}
		}
		else {
			directoryStructure.setName("Package File Store");
			directoryStructure.setNativeType("FileStore");
			boolean noPackageFile = true;
			// Each .dtsx file, matched case-insensitively, is parsed and processed as a top-level
			// package with an empty native id; other files are ignored.
			for (File file : packageFile.listFiles()) {
				if (file.getPath().toUpperCase().endsWith(".DTSX")) {
					noPackageFile = false;
					decryptFile(file, packagePassword);
					pmRepositoryRoot = pmImportRoot;
	
					packageFormatVersion = Util.getInt(Util.getSSISPropertyValue(pmRepositoryRoot, "PackageFormatVersion"));
	
					MIRFolderContent subFolder = processPackage(pmRepositoryRoot, null);
					configurationManager.logUsedParametersAndVariables(subFolder.getName());
				}
			}
			// A directory without .dtsx files only logs a warning and the import continues with an
			// empty structure.
			if (noPackageFile) {
				MBC_SSISDX.WARN_EMPTY_DIRECTORY.log(packageFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Gathers, depth first under mirObject, the objects matched by the collector's type filter,
	 * treats them as contents, and saves and deletes each attached model; contents without a model
	 * are skipped.
	 */
	private void saveModels(MIRElement mirObject) throws MIRException {
		ObjectCollector collector = new ObjectCollector(new short[]{159});
		mirObject.depthTraversal(collector);
		for (MIRContent content : (Set<MIRContent>) (Set) collector.getObjects()) {
			MIRModel model = content.getModel();
			if (model != null) {
				Util.saveAndDeleteModel(model);
			}
		}
	}

	@Override
	public boolean test(BridgeOptions options) throws MIRException {
		return true;
	}

	/**
	 * Loads the packages referenced by Execute Package tasks that were not imported yet.
	 */
	private void loadReferencedPackages(BridgeOptions options) throws MIRException{		
		// Drains the map one connection at a time; processRepository below can add new entries for
		// packages those exports reference, and the while loop picks them up until none remain.
		while (!referencedPackages.isEmpty()) {
			// The entry is removed before its packages are loaded, so a later request under the
			// same connection id starts a new entry that is checked against the packages loaded by
			// then.
			String connId = referencedPackages.keySet().iterator().next();
			SortedSet<String> packageSet = referencedPackages.remove(connId);
			if (packageSet.size() > 0){
				StringBuilder packages = new StringBuilder();
				for(String packageName : packageSet){
					//need package name converted to a format used for project file names
					packageName = packageName.replace("\\", "/");
					boolean isLoaded = packagesNativeIds.containsKey(packageName);
					if (!isLoaded){							
						if(packages.length() > 0){
							packages.append(";");
						}
						packages.append(packageName);
					}
				}
				
				if(packages.length() > 0)
				{
					File outDir = MIRBridgeLib.makeTempDir("MIRReferencedDest");
					// A connection id that no longer resolves is skipped without a message.
					Connection conn = Util.getConnectionModel(connId, false);
					if(conn != null){
						MBC_SSISDX.MSG_LOADING_REFERENCES.log(packages.toString(), conn.getHostName());
						// The export task asks the connection's host for the listed packages with
						// the "-api" setting, "2012" by default, writing them into the temporary
						// directory.
						MicrosoftSqlServerBridgeMIMBTask aSqlServerBridgeMIMBTask = new MicrosoftSqlServerBridgeMIMBTask(conn.getHostName(), getMiscellaneous("-api", "2012"), 
																						packages.toString(), "-packages_xml", outDir.getPath());
						if (aSqlServerBridgeMIMBTask.call()) {
							// The export's main.xml is imported like any repository file, reusing
							// the package password and the same directory structure.
							processRepository(new File(outDir, "main.xml"), options.getValue(MBC_SSISDX.BP_PACKAGE_PASSWORD));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Parses the package file into pmImportRoot, decrypting it with dtutil.exe
	 * when it is encrypted.
	 */
	private void decryptFile(File packageFile, String packagePassword) throws MIRException {
		MBC_SSISDX.MSG_PARSING_FILE.log(packageFile.getPath());
		DocumentBuilder db = null;
		try {
			db = XmlUtil.getDocumentBuilder();
			db.setEntityResolver((publicId, systemId) -> (new InputSource(new StringReader(""))));
			db.setErrorHandler(new SAXErrorHandler(logger));
			pmImportRoot = db.parse(packageFile).getDocumentElement();
		}
		catch (Exception e) {
			// With XML_SKIP_INVALID_CHARS, true by default, a parse failure caused by invalid
			// characters or an unescaped '&' is retried on a cleaned temporary copy that is
			// deleted afterwards; any other failure, or a failure of the retry, becomes a
			// MIRException.
			if (getMiscellaneousBoolean("XML_SKIP_INVALID_CHARS", true) && db != null && 
				(e.getMessage().startsWith("[MSAX_F0005]") || e.getMessage().contains("follow the '&' in the entity") || e.getMessage().contains("An invalid XML character"))) {
				File clean = null;
				try {
					clean = MIRBridgeLib.makeTempFile("MIR", ".mir");
					MIRBridgeLib.removeInvalidXmlChars(packageFile, clean);
					pmImportRoot = db.parse(clean).getDocumentElement();
				}
				catch (Exception e1) {
					throw new MIRException(e1.getMessage());
				}
				finally {
					if (clean != null) clean.delete();
				}
			}
			else {
				throw new MIRException(e.getMessage());
			}
		}
		
		// A file counts as encrypted when its root is EncryptedData or carries Encrypted="1".
		boolean isEncrypted = "1".equals(pmImportRoot.getAttribute("Encrypted")) ; 
		if (pmImportRoot.getTagName().equalsIgnoreCase("EncryptedData") || isEncrypted) {
			// Decryption runs through a local executable, so it is refused outside Windows.
			if (!MachineInfo.isWindows()) {
				throw new MIRException(MBC_SSISDX.ERROR_DECRYPT_WINDOWS_ONLY.getMessage(packageFile.getPath()));
			}
			
			MBC_SSISDX.MSG_PROCESSING_ENCRYPTED_FILE.log(packageFile.getPath());
			
			boolean utilFound     = false;
			boolean utilOverriden = false; 
			boolean dcrypted      = false;
			// The password is passed only for an EncryptedData root; a root with Encrypted="1" is
			// converted without the /decrypt argument even when a password was given.
			boolean isPassword    = !isEncrypted && !packagePassword.isEmpty();
			try {
				String programFiles = System.getenv("ProgramFiles");
				
				// Create temp file to receive decrypted
				File temp = MIRBridgeLib.makeTempFile("MIR", ".dtsx");
				
				// Loop from 140->90 with dtutil
				int version = 140;

				// Without an override the loop tries versions 140, 130, 120, 110 and 100 down to
				// 90, six attempts at most, each first under ProgramFiles and then under
				// ProgramFiles(x86), stopping at the first success.
				while (version > 80) {					
					
					// The "-p" option overrides the executable path with surrounding quotes
					// removed, so "\"dtutil.exe\"" becomes dtutil.exe; an override is tried once
					// and a missing file fails at once.
					String cmd = getMiscellaneous("-p", "").replaceAll("^\"|\"$", "");					
					if (cmd.isEmpty()) {
						cmd = String.format("%s\\Microsoft SQL Server\\%s\\DTS\\Binn\\dtutil.exe", programFiles, version);
						
						// If the 64-bit version can't be found, try the 32-bit version
						File cmdFile = new File(cmd);
						if (!cmdFile.exists()) {
							cmd = String.format("%s\\Microsoft SQL Server\\%s\\DTS\\Binn\\dtutil.exe", System.getenv("ProgramFiles(x86)"), version);
						}
					}
					else {
						utilOverriden = true;
					}
	
					// Run utility only if it exists:
					String[] exe;
					File cmdFile = new File(cmd);
					if (cmdFile.exists()) {
						utilFound = true;
						if (isPassword) {
							// /fi names the input package and /encrypt writes the converted
							// package to the temporary file; /q suppresses prompts. The password
							// slot holds a mask here and is filled only after logging.
							exe = new String[] { cmd, "/fi", packageFile.getCanonicalPath(), "/decrypt", "*****", "/encrypt", "file;\"" + temp.getCanonicalPath() + "\";0", "/q" };
						}						
						else{
							exe = new String[] { cmd, "/fi", packageFile.getCanonicalPath(), "/encrypt", "file;\"" + temp.getCanonicalPath() + "\";0", "/q" };
						}
						
						ByteArrayOutputStream stdout = new ByteArrayOutputStream();
						ByteArrayOutputStream stderr = new ByteArrayOutputStream();

						// At TRACE level the full command line is logged and the global level is
						// lowered to DEBUG while the utility runs, then restored in the finally
						// block even when the call throws.
						int globalLevel = MIRLogger.getGlobalLevel();
						if (globalLevel >= MIRLogger.TRACE) {
							BLIB.DBG_DEBUG.log("\"" + StringUtil.join(exe, "\" \"") + "\"");
							MIRLogger.setGlobalLevel(MIRLogger.DEBUG);
						}
						
						// The password is set only after the command line was logged
						if (isPassword) {
							exe[4] = packagePassword;
						}

						int ret;
						try {
							ret = Exec.exec(exe, null, new File(System.getProperty("user.dir")), new PrintStream(stdout), new PrintStream(stderr), FileUtil.UTF8);
						} finally {
							if (globalLevel >= MIRLogger.TRACE) {
								MIRLogger.setGlobalLevel(globalLevel);
							}
						}
						
						// Exit code 0 ends the search; any other code logs the utility's output
						// and moves on to the next version.
						if (ret == 0) {
							dcrypted = true;
							break;
						}
						
						MBC_SSISDX.INFO_MSG.log(stdout.toString());
					}
					else if (utilOverriden) {
						throw new MIRException(MBC_SSISDX.ERROR_CAN_NOT_DECRYPT_PATH_INVALID.getMessage());
					}
					
					if (utilOverriden) {
						break;
					}
					
					version -= 10;				
				}
				
				
				// The error depends on whether any utility was found: one that ran and failed
				// gives a can-not-decrypt error, none at all gives a missing-utility error.
				if (!dcrypted) {
					if (utilFound) {
						MBC_SSISDX.INFO_CAN_NOT_DECRYPT_WITHUSERKEY.log();
						throw new MIRException(MBC_SSISDX.ERROR_CAN_NOT_DECRYPT.getMessage(packageFile.getPath()));
					}
					
					throw new MIRException(MBC_SSISDX.ERROR_CAN_NOT_DECRYPT_MISSING_UTIL.getMessage());
				}
				
				// After this the decrypted temp file is parsed by a recursive decryptFile call,
				// which replaces pmImportRoot and validates it; the temp file is only removed when
				// the JVM exits.
				if (isEncrypted) {
					MBC_SSISDX.DEBUG_DECRYPTED_FILE.log(packageFile.getPath());
				}
				
				
				// Decrypted output is in file stored in temp; re-parse
				decryptFile(temp, packagePassword);

				// Delete temp file on program exit
				temp.deleteOnExit();
			} catch (IOException e) {
				throw new MIRException(e);
			}
		}

		// Accepts a package root (DTS:Executable), an ExecutablePackages list or a Server root;
		// anything else is rejected before any processing.
		if (!pmImportRoot.getTagName().equals("DTS:Executable") 
			&& !pmImportRoot.getTagName().equals("ExecutablePackages") 
			&& !pmImportRoot.getTagName().equals("Server")) {

			throw new MIRException(MBC_SSISDX.ERR_NOT_SSIS_FILE.getMessage(packageFile.getPath()));
		}
	}

	/**
	 * This is the main method that import a set of SSIS DTSX files in this
	 * directory or package file
	 *
	 * @param options
	 * @return
	 * @throws MIRException
	 */
	@Override
	public MIRDirectoryStructureModel run(final BridgeOptions options, MIRMixManager xmiManager) throws MIRException {

		// The static state must be set first because every later step, including the task
		// builders, reads it.
		bridgeInstance = this;
		MicrosoftSqlServerIsImport.xmiManager = xmiManager;

		logger = MIRLogger.getLogger();

		// Either a file or a directory option is required; when both are given the file wins.
		if (!(options.hasValue(MBC_SSISDX.BP_FILE_I) || options.hasValue(MBC_SSISDX.BP_DIR_I))) {
			throw new MIRException(MBC_SSISDX.TOOL_INVALID_MANDATORY_OPTION.getMessage("'File' or 'Directory'"));
		}

		String inputPath = options.hasValue(MBC_SSISDX.BP_FILE_I) ? options.getValue(MBC_SSISDX.BP_FILE_I) : options.getValue(MBC_SSISDX.BP_DIR_I);
		File packageFile = new File(inputPath);
		if (!packageFile.exists()) {
			throw new MIRException(new FileNotFoundException(inputPath));
		}
		
		// Reset for every run, since the field is static and shared with the task builders.
		lastModificationTime = MIRDate.NONE;
		
		if (options.hasOption(MBC_SSISDX.BP_VARIABLE_VALUES_FILE)) {
			variableValuesFile = options.getValue(MBC_SSISDX.BP_VARIABLE_VALUES_FILE);
		}

                if (options.hasOption(MBC_SSISDX.BP_MISCELLANEOUS)) {
                    miscellaneous = options.getValue(MBC_SSISDX.BP_MISCELLANEOUS);
                   // Parsed before the backup because tryBackupInput reads "-backup" from the
                   // parsed map.
                   processMiscellaneous( miscellaneous );
                }

		// The backup runs before any parsing or decryption, so it copies the input exactly as
		// given.
		tryBackupInput(packageFile);

                // Routing to SsisDesignTreeProcessor
                directoryStructure = (new SsisDesignTreeProcessor(this, MIRLogger.getLogger(),xmiManager,
                                                      directoryStructure, miscellaneous ) ).startPostProcessor();
	       // If returned dir.structure was != null -> return it directly here
	       if ( directoryStructure != null ) { return directoryStructure; }

                // -- continue with ETL Bridge --

		try {
			// Reached only when the design-tree processor returned no directory structure; a
			// transformer factory failure aborts the import.
			transformer = TransformerFactory.newInstance().newTransformer();
		}
		catch (TransformerConfigurationException | TransformerFactoryConfigurationError e) {
			throw new MIRException(e);
		}

		// A new configuration manager per run, so no parameters or variables carry over from an
		// earlier run.
		configurationManager = new ConfigurationManager();
		processRepository(packageFile, options.getValue(MBC_SSISDX.BP_PACKAGE_PASSWORD));
		
		// Runs after the main repository so packagesNativeIds already lists what was imported.
		loadReferencedPackages(options);
		
        // Saves any models left under the whole structure, including those from referenced package
        // exports.
        saveModels(directoryStructure);

		// Nullify references
		pmImportRoot = null;
		// The XML roots and mappetObject are cleared so the parsed documents are no longer held
		// once processing ends.
		pmRepositoryRoot = null;
		pmPackageRoot = null;
		mappetObject.clear();

		// The statistics CSV is stored as the metadata origin description.
		directoryStructure.getMetadataOrigin().setDescription(statistic.printCsv());
		directoryStructure.setModificationTime(lastModificationTime);

		// "-pp" defaults to true, so the design-tree post-processor runs and logs its parse errors
		// unless it is turned off, in which case the structure is saved directly through
		// xmiManager.
		if (getMiscellaneousBoolean("-pp", true)){
                        SsisDesignTreeProcessor postProcessor = 
                                    new SsisDesignTreeProcessor(  this, MIRLogger.getLogger(), xmiManager,
                                                                  directoryStructure, miscellaneous  );
			postProcessor.execute();
			postProcessor.logParseErrorEntriesSSIS();
		}
		else {
			MicrosoftSqlServerIsImport.xmiManager.saveDirectoryStructure(directoryStructure);
		}

		return directoryStructure;
	}

	/**
	 * Copies the input file to the backup directory defined by the miscellaneous arguments
	 * @param packageFile file to be backed up
	 */
	private void tryBackupInput(File packageFile) {
		// The "-backup" option names the target directory, with surrounding quotes removed;
		// without it nothing is copied.
		String dir = getMiscellaneous("-backup", "").replaceAll("^\"|\"$", "");
		if (dir.isEmpty()) {
			return;
		}

		try {
			Path backupPath = Paths.get(dir);
			
			if (!Files.exists(backupPath)) {
				// Missing directories, including parents, are created before copying.
				Files.createDirectories(backupPath);
			}

			// A file input is copied alone; for a directory every regular file in it is copied,
			// not only .dtsx files, and existing copies are replaced.
			if (packageFile.isFile()) {
				Files.copy(packageFile.toPath(), backupPath.resolve(packageFile.getName()), StandardCopyOption.REPLACE_EXISTING);
			}
			else {
				for (File dtsx : packageFile.listFiles()) {
					if (dtsx.isFile()) {
						Files.copy(dtsx.toPath(), backupPath.resolve(dtsx.getName()), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}

			if (variableValuesFile.isEmpty()) {
				return;
			}

			// The variable values file is copied as well when it exists as a regular file.
			File variableFile = new File(variableValuesFile);
			if (variableFile.exists() && variableFile.isFile()) {
				Files.copy(variableFile.toPath(), backupPath.resolve(variableFile.getName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (IOException ex) {
			return;
		}
	}
}
