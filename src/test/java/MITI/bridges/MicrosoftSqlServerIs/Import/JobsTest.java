/*
 * Runs the bridge on each kind of input and job the host can give it and checks the written model
 * with XPath queries. The inputs are a single package, a folder of packages and a packages XML.
 * The jobs checked are control flow tasks and containers, precedence constraints, data flow
 * components and the lineage through them, connection managers, flat file formats, miscellaneous
 * options, and the errors of invalid or encrypted inputs. Some tests build their input in a
 * temporary folder by rewriting the text of a shipped package before the run. The helpers turn
 * matched elements into sorted name sets, read step successors and walk feature maps upstream.
 */
package MITI.bridges.MicrosoftSqlServerIs.Import;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MITI.bridges.javabridge.BridgeOptions;
import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** The jobs of the bridge, each through a run as the host does it, read from the written model. */
class JobsTest {

	/**
	 * Collects the name attributes into a sorted set, so that comparisons ignore document order
	 * and collapse duplicate names.
	 */
	private static TreeSet<String> names(List<Element> elements) {
		return elements.stream().map(e -> e.getAttribute("name")).collect(Collectors.toCollection(TreeSet::new));
	}

	private static TreeSet<String> set(String... names) {
		// Builds a sorted set to compare with names(); List.of rejects null names.
		return new TreeSet<>(List.of(names));
	}

	/** The ids of the steps that follow the step of that name. */
	private static String successor(Run run, String step) throws Exception {
		// The predicate keeps the match to steps placed directly in a DiModel or a ContainerStep.
		// It returns the SuccessorStepElement of the step's StepReference, which the tests compare
		// with a single step id.
		return run.one("//*[@name='" + step + "'][parent::DiModel or parent::ContainerStep]/StepReference").getAttribute("SuccessorStepElement");
	}

	/** The transformation (child of a DiModel) that owns the element. */
	private static Element owner(Element e) {
		while (!((Element) e.getParentNode()).getTagName().equals("DiModel")) e = (Element) e.getParentNode();
		// Climbs parents until the parent is a DiModel; the element must lie under a DiModel, or
		// the climb reaches the document node and the cast to Element fails.
		return e;
	}

	/** The attributes upstream of one, following the first source of each feature map. */
	private static List<Element> upstream(Run run, String id) throws Exception {
		// The chain holds the source attributes only, not the starting one, ordered from the
		// nearest to the farthest.
		List<Element> chain = new ArrayList<>();
		List<Element> maps;
		// Each round finds the feature maps whose destination is the current id and that have a
		// source; the cap of 100 ends the walk if the maps loop back.
		while (chain.size() < 100 && !(maps = run.all("//FeatureMap[@DestinationFeature='" + id + "'][@SourceFeature]")).isEmpty()) {
			// SourceFeature holds space-separated ids; only the first source is followed, so a
			// union is traced through one of its inputs.
			id = maps.get(0).getAttribute("SourceFeature").split(" ")[0];
			chain.add(run.byId(id));
		}
		return chain;
	}

	@Test
	void packageFile() throws Exception {
		Run run = Run.of(Run.input("ctl.dtsx"));
		// The directory structure model is expected as the last child of Mix, named after the
		// package.
		Element structure = run.one("/Mix/*[last()]");
		assertEquals("DirectoryStructureModel", structure.getTagName());
		assertEquals("Ctl", structure.getAttribute("name"));
		// The MetadataOrigin description starts with the bridge's identification, before its
		// statistics.
		assertTrue(run.one("/Mix/DirectoryStructureModel/MetadataOrigin").getAttribute("description").startsWith("MicrosoftSqlServerIs,MicrosoftSqlServerIsImport,"));
		run.one("/Mix/DirectoryStructureModel/Folder[@name='Ctl'][@nativeType='Package']/DiDesignContent[@name='Ctl'][@nativeType='ControlFlow']");
		// every task's content saved with its model, embedded in the control flow (the disabled task has none)
		TreeSet<String> tasks = set("Run SQL", "Run Script", "Zip Files", "Bulk Load", "Copy File", "Notify", "Inner SQL");
		// Only task contents that hold a DiModel and are not the control flow count here, so the
		// disabled task Off SQL is absent from the set.
		assertEquals(tasks, names(run.all("/Mix/DiDesignContent[DiModel][@nativeType!='ControlFlow']")));
		// The same task contents must be the ones the control flow content embeds, matched through
		// its DiEmbedding SupplierDiDesignContent ids.
		assertEquals(tasks, names(run.all("/Mix/DiDesignContent[@id=/Mix/DiDesignContent[@nativeType='ControlFlow']/DiEmbedding/@SupplierDiDesignContent]")));
		// A database store is named as connection#catalog, while the file stores keep their full
		// paths.
		assertEquals(set("Db#OPS", "C:\\in\\a.csv", "C:\\out\\a.csv"), names(run.all("/Mix/DirectoryStructureModel/StoreContent")));
		assertEquals("Data Source=dbhost;Initial Catalog=Ops;Provider=SQLNCLI11.1;", run.one("/Mix/StoreContent/StoreModel[@name='Db#OPS']").getAttribute("comment"));
	}

	@Test
	void directoryOfPackages(@TempDir Path empty) throws Exception {
		// A folder input gives a structure named Package File Store, with one Package folder per
		// package found.
		Run run = Run.of(Run.input("dir"));
		Element structure = run.one("/Mix/DirectoryStructureModel");
		assertEquals("Package File Store", structure.getAttribute("name"));
		assertEquals(set("A", "B"), names(run.all("/Mix/DirectoryStructureModel/Folder[@nativeType='Package']")));
		assertEquals("SELECT 'B'", run.one("//DiModel[@name='B SQL']//ClassifierMap").getAttribute("operation"));

		// The empty temporary folder gives a run that only warns, with the folder's absolute path
		// in the message.
		Run none = Run.of(empty);
		assertTrue(none.log.contains(MBC_SSISDX.WARN_EMPTY_DIRECTORY.getMessage(empty.toFile().getAbsolutePath())), none.log);
	}

	@Test
	void packagesXml() throws Exception {
		// Folders of the packages XML become Folder elements with the package folders nested below
		// them.
		Run run = Run.of(Run.input("repo.xml"));
		run.one("/Mix/DirectoryStructureModel[@name='ExecutablePackages']/Folder[@name='Finance'][@nativeType='Folder']"
				+ "/Folder[@name='Pay'][@nativeType='Package']/DiDesignContent[@name='Pay SQL']");
		run.one("/Mix/DirectoryStructureModel/Folder[@name='Top'][@nativeType='Package']/DiDesignContent[@name='Top SQL']");
		// A project inside a folder gives a Project folder holding its packages.
		run.one("/Mix/DirectoryStructureModel/Folder[@name='Fin']/Folder[@name='Proj'][@nativeType='Project']/Folder[@name='ProjPkg']");
		// The project package's connection is named after its project-level connection manager and
		// catalog.
		assertEquals("ProjDb#FIN", run.one("//DiModel[@name='Proj SQL']/GenericConnectedTransformation").getAttribute("connectionName"));
		assertEquals("Data Source=projhost;Initial Catalog=Fin;Provider=SQLNCLI11.1;", run.one("/Mix/StoreContent/StoreModel[@name='ProjDb#FIN']").getAttribute("comment"));
	}

	@Test
	void controlFlowTasks() throws Exception {
		Run run = Run.of(Run.input("ctl.dtsx"));
		// The SQL task's operation is checked together with the connection it runs on.
		assertEquals("UPDATE dbo.Jobs SET Done = 1", run.one("//DiModel[@name='Run SQL']/GenericConnectedTransformation[@connectionName='Db#OPS']/ClassifierMap").getAttribute("operation"));
		// The script task keeps each script file as a data attribute whose description holds the
		// source code.
		assertTrue(run.one("//DiModel[@name='Run Script']/GenericTransformation[@name='ST_Main']/TransformationDataSet/TransformationDataAttribute[@name='ScriptMain.cs']")
				.getAttribute("description").contains("class ScriptMain"));
		// The Execute Process task keeps its executable path as a property value.
		assertEquals("C:\\tools\\zip.exe", run.one("//DiModel[@name='Zip Files']/PropertyValue[@name='Executable']").getAttribute("value"));
		run.one("//DiModel[@name='Bulk Load'][@nativeType='BulkInsertTask']/GenericConnectedTransformation[@name='BulkInsert']");
		// File System: the destination file's columns come from the source file's, by position
		List<Element> copied = run.all("//DiModel[@name='Copy File']/WriterTransformation[@connectionName='C:\\out\\a.csv']/TransformationDataSet/TransformationDataAttribute");
		assertEquals(2, copied.size());
		for (Element destination : copied) {
			// Each destination attribute is mapped from a source attribute at the same position
			// that belongs to the reader of the source file.
			Element source = run.byId(run.one("//FeatureMap[@DestinationFeature='" + destination.getAttribute("id") + "']").getAttribute("SourceFeature"));
			assertEquals(destination.getAttribute("position"), source.getAttribute("position"));
			assertEquals("C:\\in\\a.csv", owner(source).getAttribute("connectionName"));
		}
		List<Element> attachments = run.all("//DiModel[@name='Notify']/ReaderTransformation/ClassifierMap");
		// The Send Mail task's attachments become readers, one ClassifierMap each, expected in the
		// order a.txt, b.txt.
		assertEquals(List.of("a.txt", "b.txt"), attachments.stream().map(e -> e.getAttribute("operation")).collect(Collectors.toList()));
		// containers: steps and folders nested
		run.one("//DiModel[@name='Ctl']/ContainerStep[@name='Seq'][@nativeType='SEQUENCE']/ContainerStep[@name='Loop'][@nativeType='FORLOOP']/EmbeddedCallStep[@name='Inner SQL']");
		run.one("//Folder[@name='Ctl']/Folder[@name='Seq']/Folder[@name='Loop']/DiDesignContent[@name='Inner SQL']");
		assertEquals("EXEC dbo.Step", run.one("//DiModel[@name='Inner SQL']//ClassifierMap").getAttribute("operation"));
		// Disabled tasks still appear as steps, flagged through the disabled attribute.
		assertEquals("true", run.one("//EmbeddedCallStep[@name='Off SQL']").getAttribute("disabled"));
		assertEquals("false", run.one("//EmbeddedCallStep[@name='Run SQL']").getAttribute("disabled"));
		// precedence constraints (2012 form)
		assertEquals(run.one("//EmbeddedCallStep[@name='Run Script']").getAttribute("id"), successor(run, "Run SQL"));
		assertEquals(run.one("//ContainerStep[@name='Seq']").getAttribute("id"), successor(run, "Run Script"));
		assertEquals(run.one("//EmbeddedCallStep[@name='Copy File']").getAttribute("id"), successor(run, "Seq"));
	}

	@Test
	void precedenceConstraintOldForm() throws Exception {
		Run run = Run.of(Run.input("old.dtsx"));
		// The older package form must still give the successor link and the connection name.
		assertEquals(run.one("//EmbeddedCallStep[@name='Second']").getAttribute("id"), successor(run, "First"));
		assertEquals("OldDb#LEGACY", run.one("//DiModel[@name='First']/GenericConnectedTransformation").getAttribute("connectionName"));
	}

	@Test
	void dataFlow() throws Exception {
		Run run = Run.of(Run.input("df.dtsx"));
		// Each row holds the component name, the expected element tag and the expected nativeType.
		String[][] components = {
			{ "Src", "ReaderTransformation", "OLEDBSource" }, { "Lookup Region", "LookupTransformation", "Lookup" },
			{ "Add Tax", "ExpressionTransformation", "DerivedColumn" }, { "Split Size", "FilteringTransformation", "ConditionalSplit" },
			{ "Sort Cust", "SortingTransformation", "Sort" }, { "Sum Small", "AggregationTransformation", "Aggregate" },
			{ "Join Totals", "JoinTransformation", "MergeJoin" }, { "Union All", "UnionTransformation", "UnionAll" },
			{ "Scrubber", "GenericTransformation", "Acme.Scrubber" }, { "Dst", "WriterTransformation", "OLEDBDestination" } };
		for (String[] c : components) {
			// Every component is looked up as a direct child of the DF data flow model.
			Element t = run.one("//DiModel[@name='DF'][@nativeType='DataFlowTask']/*[@name='" + c[0] + "']");
			assertEquals(c[1] + " " + c[2], t.getTagName() + " " + t.getAttribute("nativeType"));
		}
		assertEquals("[dbo].[Orders]", run.one("//ReaderTransformation[@name='Src']/ClassifierMap").getAttribute("operation"));
		assertEquals("[dbo].[OrderFacts]", run.one("//WriterTransformation[@name='Dst']/ClassifierMap[@operation]").getAttribute("operation"));
		// OrderId of the destination table, back to the source table through every component on its way
		Element table = run.one("//WriterTransformation[@name='Dst']/ConnectionDataSet/ConnectionDataAttribute[@name='OrderId']");
		// OrderId is traced back from the destination table column through every component.
		List<Element> chain = upstream(run, table.getAttribute("id"));
		// distinct() collapses the several attributes a component contributes to the chain, so the
		// list shows each component once, in upstream order, with the custom component passed
		// through as a generic one.
		assertEquals(List.of("OLEDBDestination", "Acme.Scrubber", "UnionAll", "MergeJoin", "Sort", "ConditionalSplit", "DerivedColumn", "Lookup", "OLEDBSource"),
				chain.stream().map(e -> owner(e).getAttribute("nativeType")).distinct().collect(Collectors.toList()));
		assertEquals(set("OrderId"), names(chain));
		// The walk must end at a column of the source table and not at a transformation attribute.
		assertEquals("ConnectionDataAttribute", chain.get(chain.size() - 1).getTagName());
		// the union's output comes from both inputs, the join's from its left input
		assertEquals(2, run.one("//UnionTransformation/ClassifierMap/FeatureMap[@DestinationFeature="
				+ "//UnionTransformation/TransformationDataSet[@nativeType='Output']/TransformationDataAttribute[@name='Amount']/@id]").getAttribute("SourceFeature").split(" ").length);
		// operations of the expression, filter, aggregate and join
		assertEquals("[Amount] * 0.2", run.one("//FeatureMap[@DestinationFeature=//ExpressionTransformation//TransformationDataAttribute[@name='Tax']/@id]").getAttribute("operation"));
		Element big = run.one("//FeatureMap[@DestinationFeature=//FilteringTransformation/TransformationDataSet[@name='Big']/Condition/@id]");
		assertEquals("[Amount] > 1000", big.getAttribute("operation"));
		// The filter condition's map points back to the Amount column it tests.
		assertEquals("Amount", run.byId(big.getAttribute("SourceFeature")).getAttribute("name"));
		assertEquals("SUM([Amount])", run.one("//FeatureMap[@DestinationFeature=//AggregationTransformation//TransformationDataAttribute[@name='Total']/@id]").getAttribute("operation"));
		// The join condition names each side by its input's name.
		assertEquals("[Merge Join Left Input].[CustId] = [Merge Join Right Input].[CustId]",
				run.one("//FeatureMap[@DestinationFeature=//JoinTransformation//Condition/@id]").getAttribute("operation"));
		run.one("//SortingTransformation/TransformationDataSet[@name='Sort Output']/TransformationDataAttribute[@name='CustId']/TransformationSortItem");
		// The unknown component class is logged as unsupported and imported generically.
		assertTrue(run.log.contains("Unsupported transformation 'Acme.Scrubber'"), run.log);
		// statistics of the imported components
		assertTrue(run.one("/Mix/DirectoryStructureModel/MetadataOrigin").getAttribute("description").contains("\nDataFlowTask,258,Lookup,220,1\n"));
	}

	/** df.dtsx with these components and paths in its data flow. */
	private static Path dataFlow(Path dir, String components, String paths) throws Exception {
		// The (?s) flag lets the pattern span lines, and the greedy match replaces everything from
		// the first <components> to the last </paths>, so df.dtsx must hold both tags.
		Path input = dir.resolve("flow.dtsx");
		Files.writeString(input, Files.readString(Run.input("df.dtsx")).replaceAll("(?s)<components>.*</paths>",
				"<components>" + components + "</components><paths>" + paths + "</paths>"));
		return input;
	}

	/** A component of that class with an output and, unless inputColumns is null, an input, each with these columns. */
	private static String component(String id, String classId, String properties, String inputColumns, String outputColumns) {
		// An empty inputColumns gives an input with no columns, while null gives no input at all;
		// the refIds id.I and id.O are what the paths point to.
		return "<component refId=\"" + id + "\" name=\"" + id + "\" componentClassID=\"" + classId + "\"><properties>" + properties + "</properties>"
				+ (inputColumns == null ? "" : "<inputs><input refId=\"" + id + ".I\" name=\"" + id + " Input\"><inputColumns>" + inputColumns
						+ "</inputColumns><externalMetadataColumns/></input></inputs>")
				+ "<outputs><output refId=\"" + id + ".O\" name=\"" + id + " Output\"><outputColumns>" + outputColumns
				+ "</outputColumns><externalMetadataColumns/></output></outputs></component>";
	}

	@Test
	void dataFlowPartitionProcessingAndUnconnectedTermLookup(@TempDir Path dir) throws Exception {
		// Both components have empty outputs and no path reaches them; their input columns name
		// lineage ids of the source in df.dtsx.
		Run run = Run.of(dataFlow(dir, component("Process", "Microsoft.PXPipelineProcessPartition", "<property name=\"TableName\">SalesFacts</property>",
				"<inputColumn lineageId=\"Src.O.OrderId\"/>", "")
				+ component("Terms", "Microsoft.TermLookup", "<property name=\"RefTermColumn\">Term</property><property name=\"RefTermTable\">dbo.Terms</property>",
						"<inputColumn lineageId=\"Src.O.Text\"><properties><property name=\"InputColumnType\">1</property></properties></inputColumn>", ""), ""));
		// Partition processing is imported as a writer whose data set is the TableName property.
		assertEquals("PartitionProcessing", run.one("//WriterTransformation[@name='Process']").getAttribute("nativeType"));
		run.one("//WriterTransformation[@name='Process']/ConnectionDataSet[@name='SalesFacts']");
		// The term lookup gets its reference query from the RefTermColumn and RefTermTable
		// properties.
		assertEquals("Select Term FROM dbo.Terms", run.one("//LookupTransformation[@name='Terms']/ClassifierMap").getAttribute("operation"));
	}

	@Test
	void componentsWithConnectedInputsComeFirst(@TempDir Path dir) throws Exception {
		// 16 components whose inputs no path reaches, then 16 each fed by one of them
		StringBuilder components = new StringBuilder(), paths = new StringBuilder();
		List<String> expected = new ArrayList<>();
		// Each D component's output feeds the E component of the same number, while the D
		// components come first in the document.
		for (int i = 1; i <= 16; i++) {
			components.append(component("D" + i, "Microsoft.DerivedColumn", "", "", ""));
			paths.append("<path startId=\"D" + i + ".O\" endId=\"E" + i + ".I\"/>");
			expected.addAll(List.of("D" + i, "E" + i));
		}
		// The E components are written after all the D components.
		for (int i = 1; i <= 16; i++) components.append(component("E" + i, "Microsoft.DerivedColumn", "", "", ""));
		Run run = Run.of(dataFlow(dir, components.toString(), paths.toString()));
		// The expected order puts each E right after the D that feeds it, instead of the document
		// order.
		assertEquals(expected, run.all("//DiModel[@name='DF']/ExpressionTransformation").stream().map(e -> e.getAttribute("name")).collect(Collectors.toList()));
	}

	@Test
	void mergeJoinPairsKeysBySortPositionAmongManyColumns(@TempDir Path dir) throws Exception {
		// the left input's 40 columns, the 33rd of them its sort key
		StringBuilder left = new StringBuilder(), joined = new StringBuilder();
		// Only the 33rd left column carries sortKeyPosition 1; the join input takes every left
		// column by lineage id.
		for (int i = 1; i <= 40; i++) {
			left.append("<outputColumn refId=\"L.c" + i + "\" lineageId=\"L.c" + i + "\" name=\"c" + i + "\" dataType=\"i4\"" + (i == 33 ? " sortKeyPosition=\"1\"" : "") + "/>");
			joined.append("<inputColumn refId=\"MJ.c" + i + "\" lineageId=\"L.c" + i + "\"/>");
		}
		// The right side has a single sort key column.
		String right = "<outputColumn refId=\"R.k\" lineageId=\"R.k\" name=\"k\" dataType=\"i4\" sortKeyPosition=\"1\"/>";
		String join = component("MJ", "Microsoft.MergeJoin", "<property name=\"NumKeyColumns\">1</property>", joined.toString(),
				"<outputColumn refId=\"MJ.O.c33\" lineageId=\"MJ.O.c33\" name=\"c33\" dataType=\"i4\"><properties><property name=\"InputColumnID\">#{MJ.c33}</property></properties></outputColumn>")
				.replace("</inputs>", "<input refId=\"MJ.R\" name=\"Right\"><inputColumns><inputColumn lineageId=\"R.k\"/></inputColumns><externalMetadataColumns/></input></inputs>");
		Run run = Run.of(dataFlow(dir, component("L", "Microsoft.OLEDBSource", "", null, left.toString()) + component("R", "Microsoft.OLEDBSource", "", null, right) + join,
				"<path startId=\"L.O\" endId=\"MJ.I\"/><path startId=\"R.O\" endId=\"MJ.R\"/>"));
		// The key pair must be found by sort position: the 33rd left column against the right key,
		// each named with its input's name.
		assertEquals("[MJ Input].[c33] = [Right].[k]", run.one("//FeatureMap[@DestinationFeature=//JoinTransformation//Condition/@id]").getAttribute("operation"));
	}

	@Test
	void connectionManagers() throws Exception {
		Run run = Run.of(Run.input("conn.dtsx"));
		// Each row holds the task using the connection, the expected store name, the system type
		// and the native type.
		String[][] stores = {
			{ "UseOleDb", "OleDb#SALES", "MICROSOFT SQL SERVER", "OLEDB" },
			{ "UseAdoNet", "AdoNet#HR", "MICROSOFT SQL SERVER", "ADO.NET:System.Data.SqlClient.SqlConnection, System.Data, Version=4.0.0.0, Culture=neutral, PublicKeyToken=b77a5c561934e089" },
			{ "UseMySql", "MySql", "MYSQL", "ODBC" }, { "UseOra", "Ora", "ORACLE", "MSORA" },
			{ "UseXls", "C:\\data\\book.xlsx", "FILE", "Excel" }, { "UseFixed", "C:\\data\\fixed.txt", "FILE", "FLATFILE" },
			{ "UseCache", "_Cache_", "MICROSOFT SQL SERVER", "CACHE" }, { "UseAzure", "https://core.windows.net", "FILE", "AzureStorage" } };
		for (String[] s : stores) {
			assertEquals(s[1], run.one("//DiModel[@name='" + s[0] + "']/GenericConnectedTransformation").getAttribute("connectionName"));
			Element model = run.one("/Mix/StoreContent/StoreModel[@name='" + s[1] + "']");
			assertEquals(s[2] + " " + s[3], model.getAttribute("systemType") + " " + model.getAttribute("nativeType"), s[1]);
		}
		assertEquals("SERVER=orahost;USERNAME=scott;WINAUTH=0;", run.one("//StoreModel[@name='Ora']").getAttribute("comment"));
		assertEquals("shop", run.one("//StoreModel[@name='MySql']").getAttribute("stereotype"));
		// A reference to a connection the package does not define is logged with the reference's
		// id.
		assertTrue(run.log.contains(MBC_SSISDX.WRN_MISSING_EXTERNAL_CONNECTION.getMessage("{E9}")), run.log);

		// a .conmgr beside the package
		Run ext = Run.of(Run.input("conmgr/useExt.dtsx"));
		// A .conmgr file beside the package supplies the connection the package refers to.
		assertEquals("ExtDb#EXT", ext.one("//DiModel[@name='Ext SQL']/GenericConnectedTransformation").getAttribute("connectionName"));
		assertEquals("Data Source=exthost;Initial Catalog=Ext;Provider=SQLNCLI11.1;", ext.one("/Mix/StoreContent/StoreModel[@name='ExtDb#EXT']").getAttribute("comment"));
	}

	@Test
	void fixedWidthFlatFile(@TempDir Path dir) throws Exception {
		// conn.dtsx with a File System task reading its fixed-width file
		Path input = dir.resolve("fixed.dtsx");
		// The inserted File System task reads through the connection id {C6} of conn.dtsx, which
		// the test expects to be the fixed-width file.
		Files.writeString(input, Files.readString(Run.input("conn.dtsx")).replace("</DTS:Executables>",
				"<DTS:Executable DTS:refId=\"Package\\Move\" DTS:ExecutableType=\"Microsoft.FileSystemTask\" DTS:ObjectName=\"Move\">"
				+ "<DTS:ObjectData><FileSystemData TaskOperationType=\"DeleteFile\" TaskSourcePath=\"{C6}\"/></DTS:ObjectData></DTS:Executable></DTS:Executables>"));
		Run run = Run.of(input);
		Element reader = run.one("//DiModel[@name='Move']/ReaderTransformation[@connectionName='C:\\data\\fixed.txt']");
		// A fixed-width file gets a fixed-width descriptor and no delimited one.
		assertEquals(1, reader.getElementsByTagName("FixedWidthFileDescriptor").getLength());
		assertEquals(0, reader.getElementsByTagName("DelimitedFileDescriptor").getLength());
		// The reader's columns come from the flat file connection's definition, in order.
		assertEquals(List.of("Code", "Label"), run.all("//DiModel[@name='Move']/ReaderTransformation/TransformationDataSet/TransformationDataAttribute")
				.stream().map(e -> e.getAttribute("name")).collect(Collectors.toList()));
	}

	@Test
	void flatFileConnectionWithExpressionKeepsItsFormat() throws Exception {
		Run run = Run.of(Run.input("ffexpr/ffexpr.dtsx"));
		Element fixed = run.one("//ReaderTransformation[@name='Src'][@connectionName='/data/in.txt']/FixedWidthFileDescriptor");
		// Two attributes are joined with a space so that one assertion checks both.
		assertEquals("437 3", fixed.getAttribute("codePage") + " " + fixed.getAttribute("firstRowsToSkip"));
		Element delimited = run.one("//WriterTransformation[@name='Dst'][@connectionName='/data/out.csv']/DelimitedFileDescriptor");
		assertEquals("1252 ,", delimited.getAttribute("codePage") + " " + delimited.getAttribute("delimiter"));
	}

	@Test
	void miscellaneousOptions(@TempDir Path backup) throws Exception {
		// The backup option copies the input into that folder, and fullyqualifiedname prefixes
		// database connection names with the package name and a colon.
		Run run = Run.of(Run.input("ctl.dtsx"), MBC_SSISDX.BP_MISCELLANEOUS, "-backup \"" + backup + "\" -connection.fullyqualifiedname");
		assertTrue(Files.exists(backup.resolve("ctl.dtsx")));
		assertEquals("Ctl:Db#OPS", run.one("//DiModel[@name='Run SQL']/GenericConnectedTransformation").getAttribute("connectionName"));
		run.one("/Mix/StoreContent[@name='Ctl:Db#OPS']");
		// file connections keep their path
		run.one("/Mix/StoreContent[@name='C:\\in\\a.csv']");

		// With catalogname set to false the catalog suffix is left out of the connection name.
		Run noCatalog = Run.of(Run.input("ctl.dtsx"), MBC_SSISDX.BP_MISCELLANEOUS, "-connection.catalogname false");
		assertEquals("Db", noCatalog.one("//DiModel[@name='Run SQL']/GenericConnectedTransformation").getAttribute("connectionName"));
	}

	@Test
	void invalidXmlCharacter() throws Exception {
		Run run = Run.of(Run.input("badchar.dtsx"));
		// By default the invalid character is skipped and the package still imports.
		assertEquals("badchar", run.one("//DiDesignContent[DiModel]/DiModel[@name='Clean SQL']").getAttribute("description"));
		assertEquals("SELECT 1", run.one("//DiModel[@name='Clean SQL']//ClassifierMap").getAttribute("operation"));

		BridgeOptions strict = new BridgeOptions();
		strict.setValue(MBC_SSISDX.BP_FILE_I, Run.input("badchar.dtsx").toString());
		// With XML_SKIP_INVALID_CHARS=false the same file must fail with an invalid XML character
		// error.
		strict.setValue(MBC_SSISDX.BP_MISCELLANEOUS, "XML_SKIP_INVALID_CHARS=false");
		assertTrue(Run.error(strict).contains("invalid XML character"));
	}

	@Test
	@DisabledOnOs(OS.WINDOWS)
	void encryptedPackageOffWindows() {
		// Both encrypted forms must stop with the same Windows-only decryption error off Windows.
		for (String name : List.of("enc.dtsx", "encdata.dtsx")) {
			BridgeOptions options = new BridgeOptions();
			options.setValue(MBC_SSISDX.BP_FILE_I, Run.input(name).toString());
			assertEquals(MBC_SSISDX.ERROR_DECRYPT_WINDOWS_ONLY.getMessage(Run.input(name).toString()), Run.error(options));
		}
	}

	@Test
	void invalidInputs() throws Exception {
		BridgeOptions options = new BridgeOptions();
		// With neither a file nor a directory option set, the mandatory option error names both.
		assertEquals(MBC_SSISDX.TOOL_INVALID_MANDATORY_OPTION.getMessage("'File' or 'Directory'"), Run.error(options));

		String missing = Run.input("missing.dtsx").toString();
		options.setValue(MBC_SSISDX.BP_FILE_I, missing);
		String message = Run.error(options);
		// A missing file fails with an error that carries FileNotFoundException and the path.
		assertTrue(message.contains("FileNotFoundException") && message.contains(missing), message);

		String notSsis = Run.input("notssis.xml").toString();
		options.setValue(MBC_SSISDX.BP_FILE_I, notSsis);
		// An XML file that is not a package gives the not-SSIS error with its path.
		assertEquals(MBC_SSISDX.ERR_NOT_SSIS_FILE.getMessage(notSsis), Run.error(options));

		// test() is expected to return true even with the not-SSIS file still set as input.
		assertTrue(new MicrosoftSqlServerIsImport().test(options));
	}
}
