package MITI.bridges.MicrosoftSqlServerIs.Import;

import MITI.MIRException;
import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;
import MITI.sdk.MIRConnectionDataAttribute;
import MITI.sdk.MIRConnectionDataSet;
import MITI.sdk.MIRConnectionPackage;
import MITI.sdk.MIRDate;
import MITI.sdk.MIRDiDesignContent;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRFolder;
import MITI.sdk.MIRFolderContent;
import MITI.sdk.MIRParameterContext;
import MITI.sdk.MIRParameterDefinition;
import MITI.sdk.MIRType;
import MITI.util.log.MIRLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Parameters and variables of the imported packages: project parameters (Project.params beside the input,
 * or a Project element of a packages XML), the values the server sets for them, package parameters,
 * package, container and task variables, and the variable values file. Evaluates references to them and
 * SSIS property expressions, and logs what evaluation used.
 */
public class ConfigurationManager {

	private static final String PROJECT = "$Project::";
	private static final String PACKAGE = "$Package::";
	private static final String VARIABLES_STORE = "Task Variables Store";
	private static final String VARIABLES_DATA_SET = "Variables DataSet";

	/** A cast such as (DT_WSTR, 50) or (DT_I4): the value it casts is kept as it is. */
	private static final Pattern CAST = Pattern.compile("\\(\\s*DT_\\w+\\s*(,\\s*\\d+\\s*)*\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern SHORT_REFERENCE = Pattern.compile("@(\\w+)");
	/** The escapes of an SSIS string literal and the characters they stand for. */
	private static final String ESCAPES = "\\\"abfnrtv", ESCAPED = "\\\"\u0007\b\f\n\r\t\u000B";

	/** A declared variable: its qualified name (Namespace::Name), value, expression and SSIS type. */
	private record Variable(String name, String value, String expression, String type) {
	}

	private String projectName = null;
	private final Map<String, String> projectParameters = new LinkedHashMap<>();
	private final Map<String, String> serverParameters = new LinkedHashMap<>();
	private final Map<String, String> packageParameters = new LinkedHashMap<>();
	private final Map<String, Variable> packageVariables = new LinkedHashMap<>();
	/** The variables of each task or container, by its container path (the containers, then its name). */
	private final Map<List<String>, Map<String, Variable>> taskVariables = new HashMap<>();
	private final Map<String, String> evaluatedCache = new HashMap<>();
	/** The names and values evaluation used, by package (null: the project's parameters of a packages XML project). */
	private final Map<String, Set<List<String>>> used = new LinkedHashMap<>();
	/** The variables being evaluated, against an expression that refers to itself. */
	private final Set<String> evaluating = new HashSet<>();
	/** The model of the variable values file, when one was given. */
	private MIRDiModel globalParameters = null;

	/**
	 * Reads Project.params of that folder, when there is one, into the project parameters.
	 */
	public void readProjectParametersFromFile(Path folder, MIRLogger logger) {
		File file = folder.resolve("Project.params").toFile();
		if (!file.isFile()) {
			return;
		}
		MBC_SSISDX.MSG_READING_PROJECT_PARAMETERS.log(file.getPath());
		Element root = Util.loadXmlFile(file, logger);
		if (root != null) {
			readParameters(root, projectParameters);
		}
	}

	/**
	 * Reads the project parameters of a packages XML Project element: its SSIS:Parameters child,
	 * in the Project.params form.
	 */
	public void readProjectParameters(Element project) {
		Element parameters = Util.getElementsFirst(project, "SSIS:Parameters");
		if (parameters != null) {
			readParameters(parameters, projectParameters);
		}
	}

	/**
	 * Reads the values the server sets for the project parameters of a packages XML Project element:
	 * its ServerParameter children, as in &lt;ServerParameter name="X" value="V"/&gt;. They win over the project's.
	 */
	public void readServerParameters(Element project) {
		for (Element parameter : Util.getElements(project, "ServerParameter")) {
			serverParameters.put(PROJECT + parameter.getAttribute("name"), parameter.getAttribute("value"));
		}
	}

	/** SSIS:Parameter children of an SSIS:Parameters element (MS-SSISPARAMS), as $Project:: names. */
	private void readParameters(Element parameters, Map<String, String> into) {
		for (Element parameter : Util.getElements(parameters, "SSIS:Parameter")) {
			into.put(PROJECT + parameter.getAttribute("SSIS:Name"), Util.getProjectParameterValue(parameter, "Value"));
		}
	}

	public void setProjectName(String name) {
		projectName = name;
	}

	public void clearProjectParameters() {
		projectParameters.clear();
	}

	public void clearServerParameters() {
		serverParameters.clear();
	}

	public void clearPackageParameters() {
		packageParameters.clear();
	}

	/** Also forgets the evaluated expressions: they were evaluated with the variables of the package before. */
	public void clearPackageVariables() {
		packageVariables.clear();
		evaluatedCache.clear();
	}

	public void clearTaskVariables() {
		taskVariables.clear();
	}

	public void clearEvaluatedCache() {
		evaluatedCache.clear();
	}

	/**
	 * Reads the package parameters: DTS:PackageParameters/DTS:PackageParameter, value in its
	 * DTS:Property named ParameterValue.
	 */
	public void readPackageParameters(Element pkg) {
		for (Element parameter : Util.getSSISElements(pkg, "DTS:PackageParameters", "DTS:PackageParameter")) {
			packageParameters.put(PACKAGE + Util.getSSISPropertyValue(parameter, "ObjectName"), Util.getSSISPropertyValue(parameter, "ParameterValue"));
		}
	}

	/** Reads the variables the package declares. */
	public void readPackageVariables(Element pkg) {
		packageVariables.putAll(readVariables(pkg));
	}

	/**
	 * Reads the variables a task or container declares, kept by its container path so that they hide
	 * the variables of the same name of the containers around it and of the package.
	 */
	public void readTaskVariables(Element task, ArrayList<String> containerNames) {
		Map<String, Variable> variables = readVariables(task);
		if (!variables.isEmpty()) {
			taskVariables.put(scopePath(containerNames, Util.getName(task)), variables);
		}
	}

	/**
	 * The DTS:Variables/DTS:Variable of an executable (2012+ form: attributes; 2008 form: DTS:Variable
	 * children with DTS:Property), by qualified name.
	 */
	private static Map<String, Variable> readVariables(Element executable) {
		Map<String, Variable> variables = new LinkedHashMap<>();
		for (Element variable : Util.getSSISElements(executable, "DTS:Variables", "DTS:Variable")) {
			String name = Util.getSSISPropertyValue(variable, "Namespace") + "::" + Util.getSSISPropertyValue(variable, "ObjectName");
			Element valueElement = Util.getElementsFirst(variable, "DTS:VariableValue");
			String value = valueElement != null ? valueElement.getTextContent() : Util.getSSISPropertyValue(variable, "VariableValue");
			String dataType = valueElement != null ? valueElement.getAttribute("DTS:DataType") : "";
			if (dataType.isEmpty()) {
				dataType = Util.getSSISPropertyValue(variable, "DataType");
			}
			String asExpression = Util.getSSISPropertyValue(variable, "EvaluateAsExpression");
			String expression = Util.getBooleanValue(asExpression) || asExpression.equals("-1") ? Util.getSSISPropertyValue(variable, "Expression") : "";
			String type = dataType.matches("\\d+") ? Util.convertDTSEnumToDBType(Integer.parseInt(dataType)) : "";
			variables.put(name, new Variable(name, value, expression, type));
		}
		return variables;
	}

	/**
	 * Reads the variable values file into the parameter contexts of its model: a context for each package,
	 * with child contexts along the container path for [Package.Container.Task] sections; a later line
	 * overrides an earlier one. Lines outside a section are ignored.
	 */
	public void readGlobalParameters(File file, MIRDiModel model) throws MIRException {
		globalParameters = model;
		MBC_SSISDX.MSG_READING_VARIABLE_VALUES_FILE.log(file.getPath());
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		}
		catch (IOException e) {
			throw new MIRException(e);
		}
		MIRParameterContext context = null;
		for (String line : lines) {
			line = line.replace("\uFEFF", "").trim();
			if (line.startsWith("[") && line.endsWith("]")) {
				context = null;
				for (String name : line.substring(1, line.length() - 1).split("\\.")) {
					MIRParameterContext child = context == null ? model.getParameterContext(name.trim()) : context.getChildParameterContext(name.trim());
					if (child == null) {
						child = new MIRParameterContext();
						child.setName(name.trim());
						if (context == null) {
							model.addParameterContext(child);
						}
						else {
							context.addChildParameterContext(child);
						}
					}
					context = child;
				}
				continue;
			}
			int equals = line.indexOf('=');
			if (context == null || equals <= 0) {
				continue;
			}
			String name = line.substring(0, equals).trim();
			MIRParameterDefinition definition = context.getParameterDefinition(name);
			if (definition == null) {
				definition = new MIRParameterDefinition();
				definition.setName(name);
				context.addParameterDefinition(definition);
			}
			definition.setValue(line.substring(equals + 1).trim());
		}
	}

	/**
	 * The value of a variable or parameter (User::X, $Package::X, $Project::X, bare or as @[...]) seen
	 * from the task of that model; the name itself when it is found nowhere.
	 */
	public String evaluateParameterOrVariable(MIRDiModel model, String name, ArrayList<String> containerNames) {
		MIRFolderContent packageFolder = model.getContent() == null ? null : Util.getParentContent("Package", model.getContent());
		String value = resolve(packageFolder == null ? "" : packageFolder.getName(), model.getName(), containerNames, name, Integer.MAX_VALUE);
		return value != null ? value : name;
	}

	/**
	 * Evaluates an SSIS property expression: string literals, +, parentheses, casts and references to
	 * variables and parameters. What it cannot evaluate gives the default value. Results are kept by
	 * package and property name until clearEvaluatedCache or clearPackageVariables.
	 */
	public String evaluateExpression(String expression, String packageName, String scope, String propertyName, String defaultValue, ArrayList<String> containerNames) {
		String key = packageName + "\n" + propertyName;
		String result = evaluatedCache.get(key);
		if (result == null) {
			result = evaluate(expression, packageName, scope, containerNames, Integer.MAX_VALUE);
			if (result == null) {
				MBC_SSISDX.MSG_EXPRESSION_NOT_EVALUATED.log(expression, propertyName, Util.escapeString(defaultValue));
				result = defaultValue;
			}
			evaluatedCache.put(key, result);
		}
		return result;
	}

	/**
	 * Creates the control flow design content of the package in its folder, with its model holding
	 * the project parameters (with the server values), and the package parameters, as parameter definitions.
	 * The parent folder is not used: the parameters are kept in each package's model.
	 */
	public MIRDiDesignContent addParametersToProject(MIRFolder parentFolder, MIRFolder packageFolder, MIRDate lastModificationTime, String packageName) throws MIRException {
		MIRDiDesignContent content = new MIRDiDesignContent();
		content.setName(packageName);
		content.setNativeType("ControlFlow");
		content.setLastModificationTime(lastModificationTime);
		packageFolder.addFolderContentUniqueName(content);

		MIRDiModel model = new MIRDiModel();
		model.setName(packageName);
		model.setNativeType("ControlFlow");
		content.addModel(model);

		Map<String, String> parameters = new LinkedHashMap<>(projectParameters);
		parameters.putAll(serverParameters);
		parameters.putAll(packageParameters);
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			MIRParameterDefinition definition = new MIRParameterDefinition();
			definition.setName(parameter.getKey());
			definition.setValue(parameter.getValue());
			model.addParameterDefinition(definition);
		}
		return content;
	}

	/**
	 * Adds the variables in the task's scope (the package's, hidden by its containers', hidden by its own)
	 * as typed attributes of the variables data set of the model's Task Variables Store connection.
	 */
	public void addVariablesToModel(MIRDiModel model, String packageName, String taskName, ArrayList<String> containerNames) {
		Map<String, Variable> visible = new LinkedHashMap<>(packageVariables);
		List<String> path = scopePath(containerNames, taskName);
		for (int i = 1; i <= path.size(); i++) {
			visible.putAll(taskVariables.getOrDefault(path.subList(0, i), Map.of()));
		}
		if (visible.isEmpty()) {
			return;
		}
		MIRConnectionPackage connectionPackage = Util.getConnectionPackage(model, VARIABLES_STORE, packageName);
		MIRConnectionDataSet dataSet = new MIRConnectionDataSet();
		dataSet.setName(VARIABLES_DATA_SET);
		connectionPackage.addClassifier(dataSet);
		for (Variable variable : visible.values()) {
			MIRConnectionDataAttribute attribute = new MIRConnectionDataAttribute();
			attribute.setName(variable.name());
			MIRType type = variable.type().isEmpty() ? Util.getUndefinedBaseType(model) : Util.getType(model, "", variable.type(), 0, 0);
			attribute.addType(type);
			dataSet.addFeature(attribute);
		}
	}

	/**
	 * Logs each parameter and variable that evaluation used for that package with its value, then
	 * forgets them; null logs the project's and then whatever the project's packages used.
	 */
	public void logUsedParametersAndVariables(String packageName) {
		for (String key : new ArrayList<>(used.keySet())) {
			if (packageName != null && !packageName.equals(key)) {
				continue;
			}
			for (List<String> nameValue : used.remove(key)) {
				if (key == null) {
					MBC_SSISDX.MSG_PROJECT_USED_VALUE.log(projectName, nameValue.get(0), Util.escapeString(nameValue.get(1)));
				}
				else {
					MBC_SSISDX.MSG_PACKAGE_USED_VALUE.log(key, nameValue.get(0), Util.escapeString(nameValue.get(1)));
				}
			}
		}
	}

	/** The container path of a task: its containers, then its name. */
	private static List<String> scopePath(List<String> containerNames, String taskName) {
		List<String> path = new ArrayList<>();
		if (containerNames != null) {
			path.addAll(containerNames);
		}
		if (taskName != null) {
			path.add(taskName);
		}
		return path;
	}

	/**
	 * The value of a reference seen from a task, noted as used, or null when it is found nowhere;
	 * depth: how many scopes of the task's path its declared variables are looked up in (see lookup).
	 */
	private String resolve(String packageName, String taskName, ArrayList<String> containerNames, String reference, int depth) {
		String name = reference.trim();
		if (name.startsWith("@[") && name.endsWith("]")) {
			name = name.substring(2, name.length() - 1).trim();
		}
		else if (name.startsWith("@")) {
			name = name.substring(1);
		}
		if (!name.contains("::")) {
			name = "User::" + name;
		}
		String value = lookup(packageName, taskName, containerNames, name, depth);
		if (value != null) {
			boolean project = name.startsWith(PROJECT) && projectName != null;
			used.computeIfAbsent(project ? null : packageName, k -> new LinkedHashSet<>()).add(List.of(name, value));
		}
		return value;
	}

	/**
	 * The value of a qualified name seen from a task: the variable values file, the task and container
	 * variables from inner to outer, the package variables, the package parameters, the server and then
	 * the project parameters. Only the first depth scopes of the task's path (its containers, then itself) are
	 * searched for declared variables; a variable's expression is evaluated in the scope that declares it.
	 */
	private String lookup(String packageName, String taskName, ArrayList<String> containerNames, String name, int depth) {
		MIRParameterDefinition fileValue = getFileValue(packageName, taskName, containerNames, name);
		if (fileValue != null) {
			return fileValue.getValue();
		}
		if (name.startsWith(PACKAGE)) {
			return packageParameters.get(name);
		}
		if (name.startsWith(PROJECT)) {
			return serverParameters.containsKey(name) ? serverParameters.get(name) : projectParameters.get(name);
		}
		Variable variable = null;
		List<String> path = scopePath(containerNames, taskName);
		int level = Math.min(depth, path.size());
		while (level > 0 && (variable = taskVariables.getOrDefault(path.subList(0, level), Map.of()).get(name)) == null) {
			level--;
		}
		if (variable == null) {
			variable = packageVariables.get(name);
		}
		if (variable == null || variable.expression().isEmpty() || !evaluating.add(name)) {
			return variable == null ? null : variable.value();
		}
		try {
			String value = evaluate(variable.expression(), packageName, taskName, containerNames, level);
			return value != null ? value : variable.value();
		}
		finally {
			evaluating.remove(name);
		}
	}

	/**
	 * The value the variable values file gives for a task: along its container path, else in a
	 * [Package.Task] section, else in the [Package] section.
	 */
	private MIRParameterDefinition getFileValue(String packageName, String taskName, ArrayList<String> containerNames, String name) {
		if (globalParameters == null) {
			return null;
		}
		MIRParameterDefinition definition = Util.getMirParameterValue(globalParameters, null, packageName, taskName, name, containerNames);
		MIRParameterContext packageContext = globalParameters.getParameterContext(packageName);
		if (containerNames != null && !containerNames.isEmpty() && (definition == null || definition.getParent() == packageContext)) {
			MIRParameterDefinition direct = Util.getMirParameterValue(globalParameters, null, packageName, taskName, name, null);
			if (direct != null) {
				definition = direct;
			}
		}
		return definition;
	}

	/** The string an expression evaluates to, or null when it holds anything else than what is evaluated. */
	private String evaluate(String expression, String packageName, String taskName, ArrayList<String> containerNames, int depth) {
		return new ExpressionParser(expression, reference -> resolve(packageName, taskName, containerNames, reference, depth)).parse();
	}

	/**
	 * A parser of SSIS expressions made of string literals, references, casts, parentheses and +.
	 */
	private static class ExpressionParser {
		private final String text;
		private final Function<String, String> resolver;
		private int position = 0;

		ExpressionParser(String text, Function<String, String> resolver) {
			this.text = text;
			this.resolver = resolver;
		}

		/** The value of the whole text, or null. */
		String parse() {
			String value = concatenation();
			skipSpaces();
			return position == text.length() ? value : null;
		}

		/** operand ('+' operand)* */
		private String concatenation() {
			String value = operand();
			while (value != null && skipSpaces() && text.charAt(position) == '+') {
				position++;
				String next = operand();
				value = next == null ? null : value + next;
			}
			return value;
		}

		/** A string literal, a reference, a cast operand, or a parenthesized concatenation. */
		private String operand() {
			if (!skipSpaces()) {
				return null;
			}
			char c = text.charAt(position);
			if (c == '"') {
				return literal();
			}
			if (c == '@') {
				return reference();
			}
			if (c != '(') {
				return null;
			}
			Matcher cast = CAST.matcher(text).region(position, text.length());
			if (cast.lookingAt()) {
				position = cast.end();
				return operand();
			}
			position++;
			String value = concatenation();
			if (value == null || !skipSpaces() || text.charAt(position) != ')') {
				return null;
			}
			position++;
			return value;
		}

		/** A string literal with its escapes. */
		private String literal() {
			StringBuilder value = new StringBuilder();
			for (position++; position < text.length(); position++) {
				char c = text.charAt(position);
				if (c == '"') {
					position++;
					return value.toString();
				}
				if (c == '\\') {
					int escape = ++position < text.length() ? ESCAPES.indexOf(text.charAt(position)) : -1;
					if (escape < 0) {
						return null;
					}
					c = ESCAPED.charAt(escape);
				}
				value.append(c);
			}
			return null;
		}

		/** @[Namespace::Name] or @Name. */
		private String reference() {
			String reference;
			if (text.startsWith("@[", position)) {
				int end = text.indexOf(']', position);
				if (end < 0) {
					return null;
				}
				reference = text.substring(position, end + 1);
				position = end + 1;
			}
			else {
				Matcher name = SHORT_REFERENCE.matcher(text).region(position, text.length());
				if (!name.lookingAt()) {
					return null;
				}
				reference = name.group();
				position = name.end();
			}
			return resolver.apply(reference);
		}

		/** Skips white space; whether some text remains. */
		private boolean skipSpaces() {
			while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
				position++;
			}
			return position < text.length();
		}
	}
}
