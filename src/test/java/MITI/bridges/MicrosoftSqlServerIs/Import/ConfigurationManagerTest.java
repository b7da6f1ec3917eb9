/*
 * Checks, through whole bridge runs on small SSIS packages, how parameters, variables and property
 * expressions reach the written model. It covers the SQL of Execute SQL tasks, connection strings
 * built from project parameters, the variables data set of a task, overrides from a variable
 * values file and the log lines about used and unevaluated values. Each test builds its own run
 * and reads the result with XPath.
 */
package MITI.bridges.MicrosoftSqlServerIs.Import;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;

import org.junit.jupiter.api.Test;

/** Parameters, variables and property expressions, through runs of the bridge on vars/vars.dtsx. */
class ConfigurationManagerTest {

	private static final String PACKAGE = "vars/vars.dtsx";

	/** The SQL of the Execute SQL task of that name. */
	private static String sqlOf(Run run, String task) throws Exception {
		// The SQL is the operation attribute of the ClassifierMap under the task model's
		// GenericConnectedTransformation, so the task's DiModel must carry the task's name.
		return run.one("//DiModel[@name='" + task + "']/GenericConnectedTransformation/ClassifierMap").getAttribute("operation");
	}

	@Test
	void executeSqlFromVariable() throws Exception {
		Run run = Run.of(Run.input(PACKAGE));
		assertEquals("SELECT 1", sqlOf(run, "RunVar"));
		// a variable evaluated as an expression, over a package parameter
		assertEquals("SELECT * FROM dev.Orders", sqlOf(run, "RunExpr"));
		// Each variable visible from RunVar becomes one ConnectionDataAttribute of the Variables
		// DataSet under the Task Variables Store connection; three are expected here.
		assertEquals(3, run.all("//DiModel[@name='RunVar']/StoreConnection[@name='Task Variables Store']//ConnectionDataSet[@name='Variables DataSet']/ConnectionDataAttribute").size());
		// The used-value log line names the package without its .dtsx extension and quotes the
		// value.
		assertTrue(run.log.contains("The package 'vars' uses User::Sql = \"SELECT 1\"."), run.log);
	}

	@Test
	void connectionStringFromProjectParameters() throws Exception {
		Run run = Run.of(Run.input(PACKAGE));
		assertEquals("Data Source=prodhost;Initial Catalog=Prod;Provider=SQLNCLI11;", run.one("//StoreModel[@name='Db#PROD']").getAttribute("comment"));
		assertEquals("Db#PROD", run.one("//DiModel[@name='RunVar']/GenericConnectedTransformation").getAttribute("connectionName"));
		// The control flow model carries the project parameter as a ParameterDefinition named with
		// its $Project:: prefix.
		assertEquals("prodhost", run.one("//DiModel[@nativeType='ControlFlow']/ParameterDefinition[@name='$Project::Server']").getAttribute("value"));
	}

	@Test
	void containerVariableHidesPackageVariable() throws Exception {
		Run run = Run.of(Run.input(PACKAGE));
		// Inner gets its own SQL because a variable declared around it hides the package's, while
		// RunVar still sees the package value.
		assertEquals("SELECT 2", sqlOf(run, "Inner"));
		assertEquals("SELECT 1", sqlOf(run, "RunVar"));
	}

	@Test
	void variableValuesFileOverrides() throws Exception {
		// The values file is passed through the same bridge option the host uses.
		Run run = Run.of(Run.input(PACKAGE), MBC_SSISDX.BP_VARIABLE_VALUES_FILE, Run.input("vars/values.txt").toString());
		assertEquals("SELECT 3", sqlOf(run, "RunVar"));
		assertEquals("SELECT 4", sqlOf(run, "Inner"));
		// A [vars.Seq.Inner] section becomes the nested parameter contexts vars, Seq and Inner in
		// the model, so the override is also visible there.
		assertEquals("SELECT 4", run.one("//ParameterContext[@name='vars']/ParameterContext[@name='Seq']/ParameterContext[@name='Inner']/ParameterDefinition").getAttribute("value"));
	}

	@Test
	void unevaluableExpressionKeepsDefault() throws Exception {
		Run run = Run.of(Run.input(PACKAGE));
		assertEquals("C:\\out\\ab.csv", run.one("//DiModel[@name='DelOut']/ReaderTransformation").getAttribute("connectionName"));
		// The kept default is logged escaped, which is why the expected text doubles each
		// backslash.
		assertTrue(run.log.contains("cannot be evaluated: the value \"C:\\\\out\\\\ab.csv\" is kept."), run.log);
		// A failed evaluation must log no used value for User::X.
		assertFalse(run.log.contains("User::X ="), run.log);
	}

	@Test
	void samePackageNameInTwoFoldersEvaluatesWithItsOwnVariables() throws Exception {
		Run run = Run.of(Run.input("samename.xml"));
		// Two packages of the same name in different folders must each resolve their connection
		// with their own variables and not reuse the other's cached result.
		assertEquals("Src#DAILYDB", run.one("//DiModel[@name='Daily SQL']/GenericConnectedTransformation").getAttribute("connectionName"));
		assertEquals("Src#WEEKLYDB", run.one("//DiModel[@name='Weekly SQL']/GenericConnectedTransformation").getAttribute("connectionName"));
	}

	@Test
	void variableExpressionIsEvaluatedInTheVariablesScope() throws Exception {
		// both tasks in Seq, which hides the package's User::Tbl = dbo.Old with dbo.SeqOld
		Run run = Run.of(Run.input("scope.dtsx"));
		// ReadQ's variable is declared on the package, so its expression sees the package's
		// User::Tbl even though ReadQ sits in Seq, while ReadSeqQ's variable is declared in Seq
		// and sees Seq's value.
		assertEquals("SELECT * FROM dbo.Old", sqlOf(run, "ReadQ"));
		assertEquals("SELECT * FROM dbo.SeqOld", sqlOf(run, "ReadSeqQ"));
	}
}
