package MITI.bridges.MicrosoftSqlServerIs.Import;

import MITI.MIRException;
import MITI.sdk.MIRDate;
import MITI.sdk.MIRDiDesignContent;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRFolder;
import MITI.util.log.MIRLogger;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class ConfigurationManager {
	public void readProjectParametersFromFile(Path folder, MIRLogger logger) { throw new UnsupportedOperationException(); }
	public void readProjectParameters(Element project) { throw new UnsupportedOperationException(); }
	public void readServerParameters(Element project) { throw new UnsupportedOperationException(); }
	public void setProjectName(String name) { throw new UnsupportedOperationException(); }
	public void clearProjectParameters() { throw new UnsupportedOperationException(); }
	public void clearServerParameters() { throw new UnsupportedOperationException(); }
	public void clearPackageParameters() { throw new UnsupportedOperationException(); }
	public void clearPackageVariables() { throw new UnsupportedOperationException(); }
	public void clearTaskVariables() { throw new UnsupportedOperationException(); }
	public void clearEvaluatedCache() { throw new UnsupportedOperationException(); }
	public void readPackageParameters(Element pkg) { throw new UnsupportedOperationException(); }
	public void readPackageVariables(Element pkg) { throw new UnsupportedOperationException(); }
	public void readTaskVariables(Element task, ArrayList<String> containerNames) { throw new UnsupportedOperationException(); }
	public void readGlobalParameters(File file, MIRDiModel model) throws MIRException { throw new UnsupportedOperationException(); }
	public String evaluateParameterOrVariable(MIRDiModel model, String name, ArrayList<String> containerNames) { throw new UnsupportedOperationException(); }
	public String evaluateExpression(String expression, String packageName, String scope, String propertyName, String defaultValue, ArrayList<String> containerNames) { throw new UnsupportedOperationException(); }
	public MIRDiDesignContent addParametersToProject(MIRFolder parentFolder, MIRFolder packageFolder, MIRDate lastModificationTime, String packageName) throws MIRException { throw new UnsupportedOperationException(); }
	public void addVariablesToModel(MIRDiModel model, String packageName, String taskName, ArrayList<String> containerNames) { throw new UnsupportedOperationException(); }
	public void logUsedParametersAndVariables(String packageName) { throw new UnsupportedOperationException(); }
}
