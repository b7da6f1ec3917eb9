/*
 * Converts the XML of a data-flow pipeline into design-model transformations. createTransformation
 * maps a component element's class id to a type name, first builds the components wired to its
 * inputs, then calls one of the create* builders. Each builder adds a transformation to the
 * MIRDiModel, turns inputs and outputs into data sets through processInputOutput and
 * processColumns, and links columns with feature maps. Static maps are shared by all calls:
 * componentPath holds each path's startId to endId and must be filled by createPath before
 * components are built, and componentElement maps native ids to the components, data sets and
 * columns created so far.
 */
package MITI.bridges.MicrosoftSqlServerIs.Import;

import MITI.EtlBridgeLib.DesignTreeProcessor;
import MITI.MIRException;
import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;
import MITI.sdk.MIRAggregationTransformation;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRCondition;
import MITI.sdk.MIRConnectedTransformation;
import MITI.sdk.MIRConnectionDataAttribute;
import MITI.sdk.MIRConnectionDataSet;
import MITI.sdk.MIRConnectionPackage;
import MITI.sdk.MIRDerivedType;
import MITI.sdk.MIRDiDesignContent;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRExpressionTransformation;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRFilteringTransformation;
import MITI.sdk.MIRFixedWidthFileDescriptor;
import MITI.sdk.MIRFolderContent;
import MITI.sdk.MIRGenericConnectedTransformation;
import MITI.sdk.MIRGenericTransformation;
import MITI.sdk.MIRJoinTransformation;
import MITI.sdk.MIRLookupTransformation;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRReaderTransformation;
import MITI.sdk.MIRSortingTransformation;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRTransformation;
import MITI.sdk.MIRTransformationDataAttribute;
import MITI.sdk.MIRTransformationDataSet;
import MITI.sdk.MIRTransformationSortItem;
import MITI.sdk.MIRUnionTransformation;
import MITI.sdk.MIRWriterTransformation;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * This class processes a SSISDX package and creates the corresponding
 * design metadata.
 */
public class TransformationProcessor {
    /**
     * Kind of target a reader or writer uses, chosen from the component type and its AccessMode
     * property. setConnectionName and makeOperation switch on it to pick the connection name and
     * the classifier-map operation text. Undefined is the starting value and stays when no branch
     * sets a mode, which makes makeOperation return an empty operation.
     */
    public enum AccessMode {
        Undefined, Table, Sql, VarTable, VarSql, VarFileName, FlatFile, RawFile, Script, ExcelScipt, Stream, XmlFile
    }

    /**
     * Callback that processColumns invokes once per converted column, after the column is already
     * in its data set, passing the column's property map so a builder can add feature maps or
     * operations. processColumns calls only processColumn; processExternalColumn is not invoked by
     * any code in this class.
     */
    public interface IColumnProcessor {
        void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties);
        void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties);
    }

    /**
     * Fixed connection names. setConnectionName assigns gsvStream and gsvScripts for Stream and
     * Script modes, createScript uses gsvScripts, and createLookup compares a connection's name to
     * gsvCache. The fields are public and not final, so an assignment anywhere changes the names
     * used by every later call.
     */
    public static String gsvCache = "_Cache_";
    public static String gsvExcel = "_Excel_";
    public static String gsvScripts = "_Scripts_";
    public static String gsvStream = "_Stream_";
    /**
     * Registry from native id to created element, shared by components (createTransformation),
     * data sets (processInputOutput), transformation columns (processColumns) and external
     * connection columns (processExternalColumns) in one key space. Lookups by lineage, external
     * or input id only succeed once the producing element was registered, which is why upstream
     * components are built first. The shown code never removes entries, and a repeated id replaces
     * the earlier value.
     */
    static HashMap<String, MIRElement> componentElement = new HashMap<>();
    static HashMap<String, Element> componentXmlElement = new HashMap<>();
    /**
     * Filled by createPath with a path's startId as key and its endId as value. synchronizeInput
     * and createTransformation search it by value with Util.getKeyByValue to find the output that
     * feeds a given input; processOutputs, createLookup and createOLEDbCommand use containsKey to
     * test whether an output is wired to anything.
     */
    static HashMap<String, String> componentPath = new HashMap<>();

    /**
     * Used only by instance methods: setConnectionName and makeOperation resolve variable and
     * parameter targets through configurationManager with parentContext, and createConnection
     * passes both to Util.getConnectionModelFirst.
     */
    private final ConfigurationManager configurationManager;
    private final ArrayList<String> parentContext;

    /**
     * The parentContext list is stored as the same reference, so changes the caller makes to it
     * later are seen by this processor.
     */
    public TransformationProcessor(ConfigurationManager manager, ArrayList<String> parentContext)
    {
        configurationManager = manager;
        this.parentContext  = parentContext;
    }

    /**
     * The shorter processInputOutput overloads all end in the six-argument version through the
     * five-argument one, which passes linkColumn true, so each of them links columns to external
     * connection columns rather than only recording physical names.
     */
    static void processInputOutput(Element paentElement, MIRTransformationDataSet dataSet) {
        processInputOutput(paentElement, dataSet, null, null, null);
    }

    static void processInputOutput(Element paentElement, MIRTransformationDataSet dataSet, MIRConnectionDataSet inputDataSet) {
        processInputOutput(paentElement, dataSet, inputDataSet, null, null);
    }

    static void processInputOutput(Element paentElement, MIRTransformationDataSet dataSet, IColumnProcessor columnProcessor) {
        processInputOutput(paentElement, dataSet, null, null, columnProcessor);
    }

    static void processInputOutput(Element paentElement, MIRTransformationDataSet dataSet, MIRConnectionDataSet inputDataSet, MIRTransformationDataSet inputRefrenceDataSet, IColumnProcessor columnProcessor) {
        processInputOutput(paentElement, dataSet, inputDataSet, true, inputRefrenceDataSet, columnProcessor);
    }

    /**
     * Fills dataSet from an input or output element: sets its name, converts the external metadata
     * columns into inputDataSet when both exist, converts inputColumns or outputColumns chosen by
     * the tag name, and registers the data set under the element id. External columns must go
     * first because processColumns finds them in componentElement by externalMetadataColumnId. An
     * element whose tag is neither input nor output only gets its name and id.
     */
    static void processInputOutput(Element paentElement, MIRTransformationDataSet dataSet, MIRConnectionDataSet inputDataSet, boolean linkColumn, MIRTransformationDataSet inputRefrenceDataSet, IColumnProcessor columnProcessor) {
        String id = Util.getId(paentElement);
        dataSet.setName(paentElement.getAttribute("name"));
        Element externalColumns = Util.getElementsFirst(paentElement, "externalMetadataColumns");
        // A block flagged isUsed FALSE, in any letter case, is treated as absent: its columns
        // become neither connection columns nor a source of physical names and types.
        if (externalColumns.getAttribute("isUsed").equalsIgnoreCase("FALSE")) {
            externalColumns = null;
        }
        if (externalColumns != null && inputDataSet != null) {
            processExternalColumns(externalColumns, inputDataSet);
        }
        Element columns = null;
        if (paentElement.getTagName().equals("output")) {
            columns = Util.getElementsFirst(paentElement, "outputColumns");
            dataSet.setNativeType("Output");
        }
        else if (paentElement.getTagName().equals("input")) {
            columns = Util.getElementsFirst(paentElement, "inputColumns");
            dataSet.setNativeType("Input");
        }
        if (columns != null) {
            processColumns(columns, externalColumns, linkColumn, dataSet, inputRefrenceDataSet, columnProcessor);
        }
        // An element without an id is still filled but not registered, so synchronizeOutput and
        // synchronizeInput cannot find it later by id.
        if (!id.isEmpty()) {
            dataSet.setNativeId(id);
            componentElement.put(id, dataSet);
        }
    }

    /**
     * Passes a reference data set so processColumns creates and links CopyFromReferenceColumn
     * columns; no external columns or column handler are involved.
     */
    static void processInputOutputReference(Element paentElement, MIRTransformationDataSet dataSet, MIRTransformationDataSet referenceDataSet) {
        processInputOutput(paentElement, dataSet, null, referenceDataSet, null);
    }

    /**
     * Copies into destinationData each source feature whose native id is not found there. A new
     * copy is linked from its source only when both data sets have the same parent; an existing
     * match is relinked only when copyAttributeTypes is true. Example: source holds A (id 5) and B
     * (id 6), destination already holds id 6: A is copied and, with a shared parent, linked; B is
     * linked only if the flag is set.
     */
    static void synchronizeOutput(MIRTransformationDataSet sourceDat, MIRTransformationDataSet destinationData, boolean copyAttributeTypes) {
        for (MIRFeature feature : sourceDat.getFeatures()) {
            MIRTransformationDataAttribute destinationFeature = (MIRTransformationDataAttribute) getByNativeId(destinationData, feature.getNativeId());
            if (destinationFeature == null) {
                destinationFeature = Util.copyDataAtribute(feature);
                destinationData.addFeatureUniqueName(destinationFeature);
                // Across different parents the copy is added without a feature map, so no lineage
                // is drawn between components here.
                if (sourceDat.getParent() == destinationData.getParent()) {
                    DesignTreeProcessor.linkAttributes(feature, destinationFeature, null);
                }
            }
            else if (copyAttributeTypes) {
                DesignTreeProcessor.linkAttributes(feature, destinationFeature, null);
            }
        }
    }

    static void synchronizeOutput(Element parent, MIRTransformationDataSet dataSet) {
        synchronizeOutput(parent, dataSet, true);
    }

    /**
     * Looks up the input this output is synchronous with, via the synchronousInputId attribute,
     * among registered data sets and copies its columns. An output without that attribute, or
     * whose input was not registered yet, is left unchanged. The two-argument form passes
     * copyAttributeTypes true.
     */
    static void synchronizeOutput(Element parent, MIRTransformationDataSet dataSet, boolean copyAttributeTypes) {
        String synchronousInputId = parent.getAttribute("synchronousInputId");
        if (!synchronousInputId.isEmpty()) {
            MIRTransformationDataSet inputDataSet = (MIRTransformationDataSet) componentElement.get(synchronousInputId);
            if (inputDataSet != null)
                synchronizeOutput(inputDataSet, dataSet, copyAttributeTypes);
        }
    }

    static void synchronizeInput(MIRTransformationDataSet dataSet) {
        synchronizeInput(dataSet.getNativeId(), dataSet, true);
    }

    static void synchronizeInput(String parentId, MIRTransformationDataSet dataSet) {
        synchronizeInput(parentId, dataSet, true);
    }
    /**
     * Pulls columns into an input data set from the upstream output wired to it. componentPath is
     * searched by value for parentId to get that output's id. When its data set is registered, its
     * features are walked in position order, matched by native id, copied if missing and
     * addMissingFeatures is set, and linked. When it is not registered, the output's XML columns
     * are converted into dataSet directly.
     */
    static void synchronizeInput(String parentId, MIRTransformationDataSet dataSet, boolean addMissingFeatures) {
        String inPutPath = Util.getKeyByValue(componentPath, parentId);
        if (inPutPath != null) {
            MIRTransformationDataSet inputDataSet = (MIRTransformationDataSet) componentElement.get(inPutPath);
            // Fallback for an upstream component not built yet: the output element is found in the
            // pipeline XML, its outputColumns are converted with linking off, and then that
            // element's synchronousInputId is followed with type copying off.
            if (inputDataSet == null) {
                Element paent = getInputOutputById(inPutPath);
                Element outputs = paent == null ? null : Util.getElementsFirst(paent, "outputColumns");
                if (outputs != null) {
                    processColumns(outputs, null, false, dataSet, null, null);
                    synchronizeOutput(paent, dataSet, false);
                }
            }
            if (inputDataSet != null) {
                // Upstream features failing the instance check are neither copied nor linked.
                for (MIRFeature feature : inputDataSet.getFeatureByPosition()) {
                    if (!feature.isInstanceOf((short) 255))
                        continue;

                    MIRTransformationDataAttribute destinationFeature = (MIRTransformationDataAttribute) getByNativeId(dataSet, feature.getNativeId());
                    if (destinationFeature == null && addMissingFeatures) {
                        destinationFeature = Util.copyDataAtribute(feature);
                        dataSet.addFeatureUniqueName(destinationFeature);
                    }
                    // Links are only made when the upstream data set reports a root model;
                    // otherwise missing columns are still copied but without feature maps.
                    if (destinationFeature != null && inputDataSet.getRootModel() != null) {
                        DesignTreeProcessor.linkAttributes(feature, destinationFeature, null);
                    }
                }
            }
        }
    }

    /**
     * Scans every component under the pipeline of MicrosoftSqlServerIsImport.pmTaskRoot in
     * document order, testing a component's outputs before its inputs, and returns the first input
     * or output whose id equals id, or null when none matches.
     */
    static Element getInputOutputById(String id) {
        Element components = Util.getElementsFirst(Util.getPipeLine(MicrosoftSqlServerIsImport.pmTaskRoot), "components");
        for (Element component : Util.getElements(components, "component")) {
            for (Element output : Util.getChildElements(component, "outputs", "output")) {
                if (id.equals(Util.getId(output)))
                    return output;
            }
            for (Element input : Util.getChildElements(component, "inputs", "input")) {
                if (id.equals(Util.getId(input)))
                    return input;
            }
        }
        return null;
    }
    /**
     * Stores the physical column name in the attribute's comment field, replacing any comment
     * already there; setPhyscalName, createSelectSql, linkColumnAsFunc and the reader and writer
     * linkers read it back through SsisGetPhysicalName.
     */
    static void SsisSetPhysicalName(MIRTransformationDataAttribute feature, String physicalName) {
        feature.setComment(physicalName);
    }
    /**
     * Falls back to the logical name when no physical name was stored. Example: name Qty with
     * comment qty_col returns qty_col; with an empty comment it returns Qty.
     */
    static String SsisGetPhysicalName(MIRTransformationDataAttribute feature) {
        String physical = feature.getComment();
        return physical.isEmpty() ? feature.getName() : physical;
    }
    /**
     * Creates a column from its XML element and, when the name or type is missing, borrows them
     * from the column with the same lineageId. The search tries the upstream output's data set
     * (inputs only, via componentPath), then any column registered under the lineage id, then the
     * upstream output's XML; if all fail the name comes from cachedName. Nothing is borrowed when
     * lineageId or the parent id is empty.
     */
    static MIRTransformationDataAttribute createSsisTransformationDataAtribute(MIRModel model, Element columnElement) {
        MIRTransformationDataAttribute column = Util.createTransformationDataAtribute(model, columnElement);
        if (column.getName().isEmpty() || column.getType() == null) {
            Element columnsElement = (Element) columnElement.getParentNode();
            boolean isInput = columnElement.getTagName().equals("inputColumn");
            String lineageId = columnElement.getAttribute("lineageId");
            String parentId = Util.getId(Util.getParentElement(columnsElement, isInput ? "input" : "output"));
            if (!lineageId.isEmpty() && !parentId.isEmpty()) {
                String path = "";
                MIRFeature feature = null;
                // Only input columns follow componentPath; for an output column path stays empty,
                // so the search goes straight to the registry lookup by lineage id.
                if (isInput)
                    path = Util.getKeyByValue(componentPath, parentId);
                if (path != null && !path.isEmpty()) {
                    // Try to locate based on parent/child relationship
                    MIRTransformationDataSet dataSet = (MIRTransformationDataSet) componentElement.get(path);
                    if (dataSet != null) {
                        feature = getByNativeId(dataSet, lineageId);
                    }
                }
                // The registry lookup finds a column of any component already built, whether or
                // not a path leads to it.
                if (feature == null) {
                    feature = (MIRFeature) componentElement.get(lineageId);
                }
                if (feature == null && path != null && !path.isEmpty()) {
                    // Fall back to the columns of the connected output element.
                    Element element = getInputOutputById(path);
                    if (element != null && Util.getElementsFirst(element, "outputColumns") != null) {
                        Element linage = Util.findElement(Util.getElementsFirst(element, "outputColumns"), "", "lineageId", lineageId);
                        if (linage != null) {
                            feature = Util.createTransformationDataAtribute(model, linage);
                        }
                    }
                }
                if (feature != null) {
                    if (column.getName().isEmpty()) {
                        column.setName(feature.getName());
                    }
                    if (column.getType() == null && feature.getType() != null) {
                        column.addType(feature.getType());
                    }
                    // A feature without a parent, such as one created from XML just above, is
                    // deleted once its name and type have been copied, so it does not stay in the
                    // model.
                    if (feature.getParent() == null) {
                        feature.delete();
                    }
                }
                else {
                    // When no source column is found, only the name is filled from cachedName; the
                    // type stays empty.
                    if (column.getName().isEmpty()) {
                        column.setName(columnElement.getAttribute("cachedName"));
                    }
                }
            }
        }
        return column;
    }

    /**
     * For an element carrying CopyFromReferenceColumn, adds a new column to inputDataSet and, when
     * a reference data set is given, links it from the reference column of that name. The
     * reference column is created with the new column's type if missing. createLookup calls this
     * for both the match and error outputs, so one reference column can feed both.
     */
    static void linkRefrenceColumn(Element columnElement, MIRTransformationDataSet inputDataSet, MIRTransformationDataSet inputReferenceDataSet) {
        String referenceColumn = Util.getPropertyValue(columnElement, "CopyFromReferenceColumn");
        if (!referenceColumn.isEmpty()) {
            MIRTransformationDataAttribute dataColumn = createSsisTransformationDataAtribute(inputDataSet.getRootModel(), columnElement);
            inputDataSet.addFeatureUniqueName(dataColumn);
            if (inputReferenceDataSet != null) {
                MIRTransformationDataAttribute referenceDataColumn = (MIRTransformationDataAttribute) inputReferenceDataSet.getFeature(referenceColumn);
                // Reference columns are shared by name: a second column copying the same reference
                // name links from the column created the first time.
                if (referenceDataColumn == null) {
                    referenceDataColumn = new MIRTransformationDataAttribute();
                    referenceDataColumn.setName(referenceColumn);
                    if (dataColumn.getType() != null) {
                        referenceDataColumn.addType(dataColumn.getType()); 
                    }
                    inputReferenceDataSet.addFeature(referenceDataColumn);
                }
                DesignTreeProcessor.linkAttributes(referenceDataColumn, dataColumn, null);
            }
        }
    }

    /**
     * Converts each outputColumn, or when there are none each inputColumn, into an attribute
     * appended to inputDataSet; it then runs the handler, links reference and external columns,
     * and registers the column under its id. The tag found sets isInput, which fixes the link
     * direction: input columns feed the external column, output columns are fed by it. A columns
     * element holding both kinds is read as outputs only.
     */
    static void processColumns(Element columnsElement, Element externalColumns, boolean linkColumns, MIRTransformationDataSet inputDataSet, MIRTransformationDataSet inputReferenceDataSet, IColumnProcessor columnHandler) {
        boolean isInput = false;
        List<Element> columns = Util.getElements(columnsElement, "outputColumn");
        if (columns.size() == 0) {
            isInput = true;
            columns = Util.getElements(columnsElement, "inputColumn");
        }
        for (Element columnElement : columns) {
            String id = Util.getId(columnElement);
            String externalId = columnElement.getAttribute("externalMetadataColumnId");
            HashMap<String, String> properties = new HashMap<>();
            // Column properties are read only when a handler exists, so without one the map stays
            // empty and nothing consults it.
            if (columnHandler != null) {
                properties = Util.getProperies(columnElement);
            }
            MIRTransformationDataAttribute inputDataColumn = createSsisTransformationDataAtribute(inputDataSet.getRootModel(), columnElement);
            if (inputDataColumn.getName().isEmpty() && !isInput) {
                MBC_SSISDX.ERROR_MSG.log(new Object[]{"Output name is empty."});
            }
            // Position is the count before adding plus one, so columns are numbered 1, 2, 3 in XML
            // order; for example the third column gets 3. The cast to short wraps past 32767
            // columns.
            inputDataColumn.setPosition((short) (inputDataSet.getFeatureCount() + 1));
            inputDataSet.addFeatureUniqueName(inputDataColumn);
            // The handler runs after the column is in the data set, so handlers can read its
            // position and parent; createTermExtraction relies on positions 1 and 2.
            if (columnHandler != null) {
                columnHandler.processColumn(inputDataColumn, properties);
            }
            // Reference columns are matched by name and, when absent, created with this column's
            // type, then linked toward this column.
            if (inputReferenceDataSet != null) {
                String referenceColumn = Util.getPropertyValue(columnElement, "CopyFromReferenceColumn");
                if (!referenceColumn.isEmpty()) {
                    MIRTransformationDataAttribute referenceDataColumn = (MIRTransformationDataAttribute) inputReferenceDataSet.getFeature(referenceColumn);
                    if (referenceDataColumn == null) {
                        referenceDataColumn = new MIRTransformationDataAttribute();
                        referenceDataColumn.setName(referenceColumn);
                        referenceDataColumn.addType(inputDataColumn.getType());
                        inputReferenceDataSet.addFeature(referenceDataColumn);
                    }
                    DesignTreeProcessor.linkAttributes(referenceDataColumn, inputDataColumn, null);
                }
            }
            // External columns are in the registry only if processExternalColumns ran for a
            // connection data set; otherwise the lookup misses and name and type come from the
            // externalMetadataColumn element itself.
            if (externalColumns != null && !externalId.isEmpty()) {
                MIRConnectionDataAttribute external = (MIRConnectionDataAttribute) componentElement.get(externalId);
                if (external != null) {
                    // The external type only fills a missing type, so a type parsed from the
                    // column element itself is kept.
                    if (inputDataColumn.getType() == null && external.getType() != null) {
                        inputDataColumn.addType(external.getType());
                    }
                    // With linking off no feature map is made; the external column's name is only
                    // recorded as the column's physical name.
                    if (linkColumns) {
                        if (isInput) {
                            DesignTreeProcessor.linkAttributes(inputDataColumn, external, null);
                        }
                        else {
                            DesignTreeProcessor.linkAttributes(external, inputDataColumn, null);
                        }
                    }
                    else {
                        SsisSetPhysicalName(inputDataColumn, external.getName());
                    }
                }
                else {
                    // No connection column yet, take name and type from the external column element.
                    Element externalColumn = Util.findElementById(externalColumns, externalId);
                    if (externalColumn != null) {
                        SsisSetPhysicalName(inputDataColumn, externalColumn.getAttribute("name"));
                        if (inputDataColumn.getType() == null) {
                            MIRDerivedType type = Util.createDerivedType(externalColumn, inputDataSet.getRootModel(), "");
                            if (type != null) {
                                inputDataColumn.addType(type);
                            }
                        }
                    }
                }
            }
            // Registered under its own id so later components can find the column by lineage id; a
            // repeated id replaces the earlier entry.
            if (!id.isEmpty()) {
                componentElement.put(id, inputDataColumn);
            }
        }
    }

    /**
     * Appends one connection attribute per externalMetadataColumn, numbered 1, 2, 3 in XML order,
     * and registers each by id so that processColumns can pair it with the column naming it in
     * externalMetadataColumnId. For the same element it has to run before processColumns, as
     * processInputOutput does.
     */
    static void processExternalColumns(Element columnsElement, MIRConnectionDataSet connectionDataSet) {
        for (Element columnElement : Util.getElements(columnsElement, "externalMetadataColumn")) {
            String id = Util.getId(columnElement);
            MIRConnectionDataAttribute inputDataColumn = Util.createConnectionDataAtribute(connectionDataSet.getRootModel(), columnElement, "");
            inputDataColumn.setPosition((short) (connectionDataSet.getFeatureCount() + 1));
            connectionDataSet.addFeatureUniqueName(inputDataColumn);
            componentElement.put(id, inputDataColumn);
        }
    }

    /**
     * Returns true only when the classifier's parent passes the instance check, has a model, and
     * the store connection it names has a system type that contains the upper-case token tested
     * below; the system type is upper-cased first, so its letter case does not matter. A missing
     * parent, model or connection gives false.
     */
    static boolean checkForDoubleQuotesName(MIRClassifier classifier) {
        MIRObject parent = classifier.getParent();
        if(parent != null && parent.isInstanceOf((short) 220)) {
            MIRConnectedTransformation component = (MIRConnectedTransformation)parent;
            MIRModel model = component.getRootModel();
            if(model != null) {
                MIRStoreConnection connection = model.getStoreConnection(component.getConnectionName());
                if(connection != null && connection.getSystemType().toUpperCase().indexOf("ORACLE") != -1)
                    return true;
            }
        }
        return false;
    }

    /**
     * Links each feature of a reader's output data set from a source column named by its physical
     * name, then writes classifierMap as the operation of the data set's incoming classifier map.
     * With a non-empty attributeFunction the physical source column is removed and the feature-map
     * operation becomes function([physical]); for example script and Amount give script([Amount]).
     */
    static void linkReaderFeatures(MIRTransformationDataSet dataSet, String classifierMap, String attributeFunction) {
        for (MIRFeature feature : dataSet.getFeatures()) {
            String physical = SsisGetPhysicalName((MIRTransformationDataAttribute) feature);
            MIRFeatureMap featureMap = DesignTreeProcessor.linkReaderAttributes(physical, feature);
            if (!attributeFunction.isEmpty()) {
                featureMap.removeSourceFeature(featureMap.getSourceFeature(physical));
                featureMap.setOperation(String.format("%s([%s])", attributeFunction, physical));
            }
        }
        dataSet.getDestinationOfClassifierMap().setOperation(classifierMap);
    }
    /**
     * Writer counterpart of linkReaderFeatures: each feature is linked to a target column named by
     * its physical name through the data set's first outgoing classifier map. With an
     * attributeFunction the feature itself is removed as source, so the map carries only
     * function([physical]). The classifier-map operation is written only when an outgoing
     * classifier map exists.
     */
    static void linkWriterFeatures(MIRClassifier dataSet, String classifierMap, String attributeFunction) {
        for (MIRFeature feature : dataSet.getFeatures()) {
            String physical = SsisGetPhysicalName((MIRTransformationDataAttribute) feature);
            MIRFeatureMap featureMap = DesignTreeProcessor.linkWriterAttributes(feature, physical, dataSet.getSourceOfClassifierMaps().first());
            if (!attributeFunction.isEmpty()) {
                featureMap.removeSourceFeature(feature);
                featureMap.setOperation(String.format("%s([%s])", attributeFunction, physical));
            }
        }
        if (dataSet.getSourceOfClassifierMapCount() > 0) {
            dataSet.getSourceOfClassifierMaps().first().setOperation(classifierMap);
        }
    }

    static String createSelectSql(MIRTransformationDataSet outputDataSet, String tableName) {
        return TransformationProcessor.createSelectSql(outputDataSet, tableName, "");
    }

    /**
     * Builds SELECT from the physical names of the features that fail the instance check, then
     * FROM tableName; a null or featureless data set gives an empty string. Without a function
     * each name goes through Util.getDataBaseObjectName; with one each becomes fn([name]) AS
     * [name]. Example: columns Id and Name, table T and function f give SELECT f([Id]) AS
     * [Id],f([Name]) AS [Name] FROM T.
     */
    static String createSelectSql(MIRTransformationDataSet outputDataSet, String tableName, String attributeFunction) {
        if (outputDataSet == null || outputDataSet.getFeatureCount() == 0) {
            return "";
        }
        String selectCommand = "SELECT ";
        String columnName = "";
        for (MIRFeature feature : outputDataSet.getFeatures()) {
            if (feature.isInstanceOf((short) 84))
                continue;
            String physical = SsisGetPhysicalName((MIRTransformationDataAttribute) feature);
            if (!columnName.isEmpty()) {
                columnName =columnName + ",";
            }
            if (!attributeFunction.isEmpty()) {
                // The %1$s and %2$s indexes reuse arguments, so the physical name appears both
                // inside the call and as the alias.
                columnName = columnName + String.format("%1$s([%2$s]) AS [%2$s]", attributeFunction, physical);
            }
            else {
                columnName =columnName + Util.getDataBaseObjectName(physical);
            }
        }
        return selectCommand + columnName + " FROM " + tableName;
    }

    /**
     * Checks data sets in the set's order and returns the first hit, so a native id found in two
     * inputs resolves to the earlier data set; null when none matches.
     */
    static MIRFeature getByNativeId(SortedSet<MIRTransformationDataSet> dataSets, String nativeId) {
        for (MIRTransformationDataSet ds : dataSets) {
            MIRFeature feature = getByNativeId(ds, nativeId);
            if (feature != null) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Linear scan comparing native ids with equals, exact and case-sensitive; returns the first
     * match or null.
     */
    static MIRFeature getByNativeId(MIRClassifier data, String nativeId) {
        for (MIRFeature feature : data.getFeatures()) {
            if (feature.getNativeId().equals(nativeId)) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Gives outPut an incoming feature map whose operation applies funcName to every input
     * column's physical name in brackets; for example script over inputs A and B gives
     * script([A],[B]). An input without features gives an empty operation. No source features are
     * attached; the map only carries the text.
     */
    static MIRFeatureMap linkColumnAsFunc(String funcName, MIRTransformationDataSet inputData, MIRFeature outPut) {
        String result = "";
        for (MIRFeature feature : inputData.getFeatures()) {
            if (!result.isEmpty()) {
                result = result + ",";
            }
            result = result + "[";
            result = result + SsisGetPhysicalName((MIRTransformationDataAttribute) feature);
            result = result + "]";
        }
        if (!result.isEmpty()) {
            result = funcName + "(" + result + ")";
        }
        return TransformationProcessor.createDestinationFeatureMap(outPut, result);
    }

    /**
     * The comparator puts features with no feature map on either side before mapped ones, then
     * orders by ascending position, and returns 1 on a tie. Example: an unmapped feature at
     * position 3 sorts before a mapped one at position 1.
     */
    static void sortByFeatureMap(MIRTransformationDataSet dataSet) {
        Collections.sort(dataSet.getFeatureByPosition(), new Comparator<MIRFeature>() {
            @Override
            public int compare(MIRFeature f1, MIRFeature f2) {
                short p1 = f1.getPosition();
                short p2 = f2.getPosition();
                int result = (f1.getDestinationOfFeatureMap() != null || f1.getSourceOfFeatureMapCount() > 0 ? 1 : 0) - (f2.getDestinationOfFeatureMap() != null || f2.getSourceOfFeatureMapCount() > 0 ? 1 : 0);
                if (result != 0)
                    return result;
                result = p1 - p2;
                if (result != 0)
                    return result;
                return 1;
            }

        });
    }

    /**
     * Returns the data set's incoming classifier map, creating one with the data set as
     * destination and adding it to the parent when the parent passes the transformation or
     * DI-model instance check. A non-null operation replaces the map's text; null leaves it as is.
     * For any other parent the assert fires only when assertions are enabled; otherwise the new
     * map stays unattached.
     */
    public static MIRClassifierMap createDestinationClassifierMap(MIRClassifier dataSet, String operation) {
        MIRClassifierMap classifierMap = dataSet.getDestinationOfClassifierMap();
        if (classifierMap == null) {
            classifierMap = new MIRClassifierMap();
            classifierMap.addDestinationClassifier(dataSet);
            MIRObject parent = dataSet.getParent();
            if (parent.isInstanceOf((short) 79)) {
                ((MIRTransformation) parent).addClassifierMap(classifierMap);
            } else if (parent.isInstanceOf((short) 258)) {
                ((MIRDiModel) parent).addClassifierMap(classifierMap);
            } else {
                assert (false);
            }
        }
        if (operation != null) {
            classifierMap.setOperation(operation);
        }
        return classifierMap;
    }

    /**
     * Ensures outputFeature has an incoming feature map inside its classifier's incoming
     * classifier map and sets the operation on it. The classifier map is obtained first so the
     * feature map has a container; the contains check keeps an existing feature map from being
     * added a second time.
     */
    public static MIRFeatureMap createDestinationFeatureMap(MIRFeature outputFeature, String operation) {
        MIRClassifierMap classifierMap = createDestinationClassifierMap(outputFeature.getClassifier(), null);
        MIRFeatureMap featureMap = outputFeature.getDestinationOfFeatureMap();
        if (featureMap == null) {
            featureMap = new MIRFeatureMap();
            featureMap.addDestinationFeature(outputFeature);
        }
        featureMap.setOperation(operation);
        if (!classifierMap.containsFeatureMap(featureMap)) {
            classifierMap.addFeatureMap(featureMap);
        }
        return featureMap;
    }

    /**
     * Common first step of every builder: attaches the component to the model, copies names and
     * descriptions from the XML, records the XML element against the component in the bridge
     * instance's mappetObject map, and sets the technical name from the name attribute.
     */
    static void processTransformation(MIRDiModel parent, MIRTransformation component, Element componentElement) {
        parent.addTransformation(component);
        Util.setNamesAndDescriptions(componentElement, component);
        // remember the source element of the transformation
        MicrosoftSqlServerIsImport.bridgeInstance.mappetObject.put(component, componentElement);
        component.setTechnicalName(componentElement.getAttribute("name"));
    }
    /**
     * Removes one trailing $, so Sheet1$ becomes Sheet1; names without it are returned unchanged.
     */
    private String normalizeExcelClassifierName(String name) {
        if (name.endsWith("$")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * Stream and Script modes use the fixed gsvStream or gsvScripts names; raw-file modes switch
     * to position-based queries and use the target, resolved first for VarFileName, as the name.
     * Every other mode takes the connection's name and, if the model has no store connection of
     * that name yet, adds an Empty stub copying the connection's system and store type and wiring
     * it as source or destination. A null connection leaves the name unset.
     */
    private void setConnectionName(MIRConnectedTransformation component, Connection connection, boolean isSource, boolean isDestination, AccessMode mode, String target) {
        switch (mode) {
            case Stream:
                // replace with system defined 
                component.setConnectionName(gsvStream);
                break;
            case Script:
                // replace with system defined 
                component.setConnectionName(gsvScripts);
                break;
            case RawFile:
            case VarFileName:
                component.setPositionBasedQuery(true);
                // For VarFileName the target is resolved through configurationManager with
                // parentContext before it becomes the connection name.
                if (mode == AccessMode.VarFileName) {
                    target = configurationManager.evaluateParameterOrVariable(component.getDiModel(), target, parentContext);
                }
                component.setConnectionName(target);
                break;
            default:
                if (connection != null) {
                    component.setConnectionName(connection.getName());
                    // create a stub store connection if it is missing
                    if (null == component.getDiModel().getStoreConnection(component.getConnectionName())) {
                        MIRStoreConnection dummyStore = new MIRStoreConnection();
                        dummyStore.setName(component.getConnectionName());
                        dummyStore.setSystemType(connection.getModel().getSystemType());
                        dummyStore.setStoreType(connection.getModel().getStoreType());
                        dummyStore.setStereotype("Empty");
                        component.getDiModel().addStoreConnection(dummyStore);
                        if (isSource) {
                            dummyStore.addSourceOfMappingModel(component.getDiModel());
                        }
                        if (isDestination) {
                            dummyStore.addDestinationOfMappingModel(component.getDiModel());
                        }
                    }
                }
                break;
        }
    }

    /**
     * Rebuilds the data set in position order: all features are removed, then only those passing
     * the instance check are added back, each getting a physical name when its stored physical
     * name differs from its logical name. Features failing the check therefore leave the data set.
     */
    static void setPhyscalName(MIRTransformationDataSet outputDataSet) {
        List<MIRFeature> features = outputDataSet.getFeatureByPosition();
        outputDataSet.removeFeatures();
        for (MIRFeature feature : features)
        {
            if (feature.isInstanceOf((short) 255)) {
                String physical = SsisGetPhysicalName((MIRTransformationDataAttribute) feature);
                if (!feature.getName().equals(physical)) {
                    feature.setPhysicalName(physical);
                }
                outputDataSet.addFeature(feature);
            }
        }
    }

    /**
     * Builds a writer for a destination component. The component type and AccessMode property give
     * mode and target, which decide whether a connection data set is created and named, the
     * connection name, and the classifier-map operation from the input data set to the connection
     * data set. Text targets get a flat-file descriptor and do not receive missing upstream
     * columns. Script writers link the input as a script function instead.
     */
    private MIRWriterTransformation createWriter(MIRDiModel parent, Element componentElement, String componentType) throws MIRException {
        MIRWriterTransformation component = new MIRWriterTransformation();
        processTransformation(parent, component, componentElement);
        component.setPositionBasedQuery(false);
        Connection connection = createConnection(parent, componentElement);
        boolean isText = false;
        AccessMode mode = AccessMode.Undefined;
        int access = Util.getInt(Util.getPropertyValue(componentElement, "AccessMode"));
        String value = "";
        String target = "";
        MIRConnectionDataSet outputCollection = null;
        boolean linkReaderToOutput = false;

        if (componentType.equals("ODBC Destination")) {
            mode = AccessMode.Table;
            target = Util.getPropertyValue(componentElement, "TableName");
        }
        else
        if (componentType.equals("Upsert Destination")) {
            mode = AccessMode.Table;
            target = Util.getPropertyValue(componentElement, "DESTINATION_TABLE_NAME");
        }
        else
        if (componentType.equals("Script")) {
            mode = AccessMode.Script;
        }
        else 
        if (componentType.equals("OLE DB Destination") || componentType.equals("Excel Destination")) {
            // AccessMode 0 and 3 read the table from OpenRowset, 1 and 4 from OpenRowsetVariable,
            // and 2 reads SqlCommand and marks the query user-defined; any other value leaves mode
            // Undefined and the target empty.
            switch (access) {
                case 0:// Open Rowset
                case 3:// Open Rowset Fast Load
                    mode = AccessMode.Table;
                    target = Util.getPropertyValue(componentElement, "OpenRowset");
                    break;
                case 1:// Open Rowset Using Variable
                case 4:// Open Rowset Using Fast Load With Variable
                    mode = AccessMode.VarTable;
                    target = Util.getPropertyValue(componentElement, "OpenRowsetVariable");
                    break;
                case 2:// SQL Command
                    mode = AccessMode.Sql;
                    target = Util.getPropertyValue(componentElement, "SqlCommand");
                    component.setUserDefinedQuery(true);
                    break;
                default:
                    break;
            }
        } 
        else if (componentType.equals("Flat File Destination")) {
            isText = true;
            mode = AccessMode.FlatFile;
            linkReaderToOutput = true;
            outputCollection = new MIRConnectionDataSet();
            component.addConnectionDataSet(outputCollection);
        } else if (componentType.equals("Raw File Destination")) {
            // AccessMode 1 takes the file name from a variable, which setConnectionName and
            // makeOperation resolve later; any other value uses FileName directly.
            if (access == 1) {
                target = Util.getPropertyValue(componentElement, "FileNameVariable");
                mode = AccessMode.VarFileName;
            } else {
                target = Util.getPropertyValue(componentElement, "FileName");
                mode = AccessMode.RawFile;
            }
            component.setPositionBasedQuery(true);
        } else if (componentType.equals("Flexible File Destination")) {
            String filename = Util.getPropertyValue(componentElement, "FileName");
            String fileFolder = Util.getPropertyValue(componentElement, "FolderPath");
            target = connection.getConnectionString();
            if (!fileFolder.isEmpty()) {
                target = target + "/" + fileFolder;
            }
            target = target + "/" + filename;
            mode = AccessMode.RawFile;
            component.setPositionBasedQuery(true);
        } else if (componentType.equals("ADO NET Destination")) {
            target = Util.getPropertyValue(componentElement, "TableOrViewName");
            mode = AccessMode.Table;
        } else if (componentType.equals("Partition Processing")) {
            target = Util.getPropertyValue(componentElement, "TableName");
            if(target.isEmpty()) {
                String objectRef = Util.getPropertyValue(componentElement, "ObjectRef");
                if(!objectRef.isEmpty()) {
                    try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    DocumentBuilder db = factory.newDocumentBuilder();
                    InputSource is = new InputSource();
                    is.setCharacterStream(new StringReader(objectRef));
                    target = db.parse(is).getElementsByTagName("MeasureGroupID").item(0).getTextContent();
                    } catch (ParserConfigurationException ex) {}
                    catch (SAXException ex) {} 
                    catch (IOException e) {}
                }
            }
            mode = AccessMode.Table;
        } else if (componentType.equals("Data Streaming Destination") || componentType.equals("DataReader Destination")) {
            mode = AccessMode.Stream;
        } else {
            target = Util.getPropertyValue(componentElement, "SqlCommand");
            mode = AccessMode.Sql;
            if (target.isEmpty()) {
                target = Util.getPropertyValue(componentElement, "BulkInsertTableName");
                mode = AccessMode.Table;
            }
        }
        
        // Table, table-variable, SQL and stream modes write into a new connection data set with
        // linking on; only Table mode names it after the target, for example [dbo].[Orders], while
        // the others are named Output further down.
        if(mode == AccessMode.Table || mode == AccessMode.VarTable || mode == AccessMode.Sql || mode == AccessMode.Stream) {
            outputCollection = new MIRConnectionDataSet();
            component.addConnectionDataSet(outputCollection);        
            if(mode == AccessMode.Table)
                outputCollection.setName(target);
            linkReaderToOutput = true;
        }
        setConnectionName(component, connection, false, true, mode, target);
        if (connection != null) {
            // A connection whose model has store type 2, or any file mode, makes the writer
            // text-based; this decides whether missing upstream columns are added and whether a
            // flat-file descriptor is attached.
            isText = isText || connection.getModel().getStoreType() == 2;
        }
        isText = isText || mode == AccessMode.FlatFile || mode == AccessMode.RawFile || mode == AccessMode.VarFileName;
        Element inputParent = Util.getChildElementsFirst(componentElement, "inputs", "input");
        if (inputParent != null) {
            MIRTransformationDataSet inputDataSet = new MIRTransformationDataSet();
            Util.setNamesAndDescriptions(inputParent, inputDataSet);
            component.addInputTransformationDataSet(inputDataSet);
            // The input's external columns become connection columns of outputCollection and are
            // linked from the input columns when linkReaderToOutput is set; with no collection
            // they only supply physical names and types.
            processInputOutput(inputParent, inputDataSet, outputCollection, linkReaderToOutput, null, null);
            // For Stream mode one connection column is added per input column, copying name,
            // description and type, and linked from it.
            if (mode == AccessMode.Stream && outputCollection != null) {
                for (MIRFeature feature : inputDataSet.getFeatures()) {
                    MIRConnectionDataAttribute attribute = new MIRConnectionDataAttribute();
                    attribute.setName(feature.getName());
                    attribute.setDescription(feature.getDescription());
                    if(feature.getType() != null )
                        attribute.addType(feature.getType());
                    outputCollection.addFeature(attribute);
                    DesignTreeProcessor.linkAttributes(feature, attribute, null);
                }
            }
            // Reuses the first classifier map the input already feeds, otherwise creates one with
            // the input as source and attaches it to the component.
            MIRClassifierMap classifierMap = inputDataSet.getSourceOfClassifierMaps().first();
            if (classifierMap == null) {
                classifierMap = new MIRClassifierMap();
                classifierMap.addSourceClassifier(inputDataSet);
                component.addClassifierMap(classifierMap);
            }
            // Script writers first pull upstream columns without adding missing ones, then link
            // each input column into script([physical]) with the bracketed script name as
            // operation. Other writers compute the operation first and then synchronize, adding
            // missing upstream columns only for non-text targets.
            if (componentType.equals("Script")) {
                synchronizeInput(Util.getId(inputParent), inputDataSet, false);
                value = makeOperation(component, inputDataSet, connection, mode, target);
                linkWriterFeatures(inputDataSet, value, "script");
            }
            else {
                value = makeOperation(component, inputDataSet, connection, mode, target);
                synchronizeInput(Util.getId(inputParent), inputDataSet, !isText);
                // Raw and variable file targets get their features reordered by position and
                // physical names set; flat-file targets keep their features as they are.
                if(isText && mode != AccessMode.FlatFile)
                    setPhyscalName(inputDataSet);
            }
            if (outputCollection == null) {
                outputCollection = new MIRConnectionDataSet();
                component.addConnectionDataSet(outputCollection);
            }
            // Excel destinations get a HierarchicalQuery user-defined property and the trailing $
            // stripped from the operation. In table modes each connection column is renamed
            // operation.column, for example Sheet1$ and Qty give Sheet1.Qty; table and SQL modes
            // set lineage option 8192 on each column.
            if (componentType.equals("Excel Destination")) {
                Util.createUdp(component, "HierarchicalQuery", "true");
                value = normalizeExcelClassifierName(value);
                // The loop runs over an array copy, so renaming columns does not change the
                // collection being iterated.
                for (MIRFeature output : outputCollection.getFeatures().toArray(new MIRFeature[outputCollection.getFeatureCount()]))
                    if (mode == AccessMode.Table || mode == AccessMode.VarTable) {
                        output.setName(value + "." + output.getName());
                        output.setLineageOption(8192);
                    } else
                    if (mode == AccessMode.Sql) {
                        output.setLineageOption(8192);
                    }
            }
            // An unnamed connection data set is called Output and becomes the map's destination if
            // it has none; the operation is the value from makeOperation, such as a table name,
            // SQL text, file or script name.
            if(outputCollection.getName().isEmpty())
                outputCollection.setName("Output");
            if(classifierMap.getDestinationClassifier() == null)
                classifierMap.addDestinationClassifier(outputCollection);
            classifierMap.setOperation(value);
        }
        // Text writers take the connection's file descriptor, or an empty fixed-width descriptor
        // when there is no connection.
        if (isText) {
            if (connection != null) {
                component.addFlatFileDescriptor(connection.getDescriptor());
            } else {
                component.addFlatFileDescriptor(new MIRFixedWidthFileDescriptor());
            }
        }
        return component;
    }

    /**
     * Takes the last part of a qualified name as table and the part before it as schema, trims
     * brackets, quotes and backticks from both, attaches the connection data set to the package
     * for that connection and schema unless it already has one, and renames it to the table.
     */
    public static void setConnectionDataSet(String name, String connectionName, MIRConnectionDataSet connectionSet)
    {
        // Splits only where a closing bracket or quote, a dot and an opening bracket or quote
        // meet: [dbo].[Orders] gives [dbo and Orders], so schema dbo and table Orders, while
        // dbo.Orders is not split and stays the table name with no schema.
        String[] prts = name.split("[\\]\"]\\.[\\[\"]");
        String tableName = prts.length == 1 ? name : prts[prts.length - 1];
        String schemaName = prts.length == 1 ? "" : prts[prts.length - 2];
        tableName = Util.trimAny(tableName, "[\\[\\]\"`]");
        schemaName = Util.trimAny(schemaName, "[\\[\\]\"`]");
        MIRConnectionPackage connectionPackage = Util.getConnectionPackage((MIRDiModel) connectionSet.getRootModel(), connectionName, schemaName);
        if(connectionSet.getConnectionDataPackage() == null)
            connectionPackage.addClassifier(connectionSet);
        connectionSet.setName(tableName);
    }

    /**
     * Derives the operation text from mode and target. Stream and Script give
     * [package].[model_component(target)], with parentheses only for a non-empty target; for
     * example package P, model M, component C and target Out give [P].[M_C(Out)]. Sql, RawFile and
     * XmlFile return the target as is, FlatFile the connection string, VarSql the resolved
     * variable, and Undefined an empty string.
     */
    private String makeOperation(MIRConnectedTransformation component, MIRClassifier dataSet, Connection connection, AccessMode mode, String target) {
        String operation = "";
        boolean isDestination = component.isInstanceOf((short) 251);
        switch (mode) {
            case Stream:
            case Script:
                MIRFolderContent pack = Util.getParentContent("Package", component.getDiModel().getContent());
                operation = "[" + pack.getName() + "].";
                operation = operation + "[" + component.getDiModel().getName() + "_" + component.getName();
                if (!target.isEmpty()) {
                    operation = operation + "(" + target + ")";
                }
                operation = operation + "]";
                break;
            case Sql:
            case RawFile:
            case XmlFile:
                operation = target;
                break;
            // VarFileName falls through: the raw target is stored first, then the target is
            // resolved as for VarTable, and the Table rule may replace the operation with the
            // resolved target; VarTable likewise resolves before the Table rule.
            case VarFileName:
                operation = target;
            case VarTable:
                target = configurationManager.evaluateParameterOrVariable(component.getDiModel(), target, parentContext);
            case Table:
                // Table mode returns the target only when there is both a data set and a
                // connection and the component passes one of the two instance checks; otherwise
                // the operation stays as set above, empty for Table itself.
                if (dataSet != null && connection != null) {
                           if (isDestination || component.isInstanceOf((short) 260)) {
                                   operation = target;
                           }
                }
                break;
            case FlatFile:
                operation = connection == null ? "" : connection.getConnectionString();
                break;
            case VarSql:
                operation = configurationManager.evaluateParameterOrVariable(component.getDiModel(), target, parentContext);
                break;
        }
        return operation;
    }

    /**
     * Builds a source for a script component with outputs but no inputs. Each output becomes a
     * data set, the first error output filling the error slot, its columns are read without
     * external linking, and each column is linked as script([physical]) with an operation naming
     * the script.
     */
    private MIRGenericConnectedTransformation createScriptReader(MIRDiModel parent, Element componentElement, String componentType) throws MIRException {
        MIRGenericConnectedTransformation component = new MIRGenericConnectedTransformation();
        processTransformation(parent, component, componentElement);
        component.setPositionBasedQuery(false);
        Connection connection = createConnection(parent, componentElement);
        AccessMode mode = AccessMode.Undefined;
        String value = "";
        mode = AccessMode.Script;
        value = component.getName();
        setConnectionName(component, connection, true, false, mode, value);
        List<Element> outputs = Util.getChildElements(componentElement, "outputs", "output");
        if (outputs != null) {
            for (Element outputElement : outputs) {
                boolean isErrorOut = outputElement.getAttribute("isErrorOut").equals("true");
                MIRTransformationDataSet outputDataSet = new MIRTransformationDataSet();
                Util.setNamesAndDescriptions(outputElement, outputDataSet);
                if (!isErrorOut) {
                    component.addOutputTransformationDataSet(outputDataSet);
                } else if (component.getErrorTransformationDataSet() == null) {
                    component.addErrorTransformationDataSet(outputDataSet);
                }
                processInputOutput(outputElement, outputDataSet, null, false, null, null);
                if(mode == AccessMode.Script) {
                    // The output name is added only when there are several outputs: outputs A and
                    // B give [P].[M_C(A)] and [P].[M_C(B)], while a single output gives [P].[M_C].
                    value = outputs.size() > 1 ? outputDataSet.getName() : "";
                }
                linkReaderFeatures(outputDataSet, makeOperation(component, outputDataSet, connection, mode, value), "script");
            }
        }
        return component;
    }

    /**
     * Builds a reader for a source component. Type and AccessMode select mode and target; for
     * whole-table reads, flat files, CDC, and Excel except SQL-from-variable, a connection data
     * set named Input receives the external columns. processOutputs converts the outputs and sets
     * operations; text sources get a flat-file descriptor, and Excel sources in table modes strip
     * a trailing $ from the operation and use it to prefix column names.
     */
    private MIRReaderTransformation createReader(MIRDiModel parent, Element componentElement, String componentType) throws MIRException {
        MIRReaderTransformation component = new MIRReaderTransformation();
        processTransformation(parent, component, componentElement);
        component.setPositionBasedQuery(false);
        Connection connection = createConnection(parent, componentElement);
        boolean isText = false;
        MIRConnectionDataSet outputCollection = null;
        boolean isReader = false;
        AccessMode mode = AccessMode.Undefined;
        String target = "";
        int access = Util.getInt(Util.getPropertyValue(componentElement, "AccessMode"));
        if (componentType.equals("Script")) {
            mode = AccessMode.Script;
            target = component.getName();
        }
        else if (componentType.equals("OLE DB Source") || componentType.equals("Excel Source")
                    || componentType.equals("ODBC Source") || componentType.equals("ADO NET Source") 
                    || componentType.equals("Oracle Source") || componentType.equals("Script")) {
            switch (access) {
                case 0:// Open Rowset
                    mode = AccessMode.Table;
                    break;
                case 1:/* Open Rowset Using Variable*/
                    // AccessMode 1 means a table variable for most of these sources but a SQL
                    // command for the two other source types tested here, whose target then comes
                    // from SqlCommand.
                    mode = !componentType.equals("ODBC Source")  && !componentType.equals("Oracle Source") 
                            ? AccessMode.VarTable
                            : AccessMode.Sql;
                    break;
                case 2:// SQL Command
                    mode = AccessMode.Sql;
                    break;
                case 3:// SQL Command from Variable
                    mode = AccessMode.VarSql;
                    break;
            }
            // Table mode tries OpenRowset, then TableOrViewName, then TableName, taking the first
            // non-empty one; both SQL modes mark the query user-defined. An AccessMode outside 0
            // to 3 leaves mode Undefined and the target empty.
            switch (mode) {
                case VarSql:
                    target = Util.getPropertyValue(componentElement, "SqlCommandVariable");
                    component.setUserDefinedQuery(true);
                    break;
                case Sql:
                    target = Util.getPropertyValue(componentElement, "SqlCommand");
                    component.setUserDefinedQuery(true);
                    break;
                case Table:
                    target = Util.getPropertyValue(componentElement, "OpenRowset");
                    if(target.isEmpty())
                        target = Util.getPropertyValue(componentElement, "TableOrViewName");
                    if(target.isEmpty())
                        target = Util.getPropertyValue(componentElement, "TableName");
                    break;
                case VarTable:
                    target = Util.getPropertyValue(componentElement, "OpenRowsetVariable");
                    break;
            }
            // Excel Source creates a connection data set in every mode except VarSql; the other
            // sources only for Table and VarTable.
            isReader = componentType.equals("Excel Source") ? mode != AccessMode.VarSql : (mode == AccessMode.Table || mode == AccessMode.VarTable);
        } else if (componentType.equals("Flat File Source")) {
            isText = true;
            mode = AccessMode.FlatFile;
            isReader = true;
        } else if (componentType.equals("Raw File Source")) {
            if (access == 1) {
                target = Util.getPropertyValue(componentElement, "FileNameVariable");
                mode = AccessMode.VarFileName;
            } else {
                target = Util.getPropertyValue(componentElement, "FileName");
                mode = AccessMode.RawFile;
            }
        } else if(componentType.equals("CDC Source")) {
            String captureName = Util.getPropertyValue(componentElement, "CaptureInstance");
            // Reads the change table built from CaptureInstance; for example capture instance
            // dbo_Orders gives [cdc].[dbo_Orders_CT].
            target = String.format("[cdc].[%s_CT]", captureName);
            isReader = true;
            mode = AccessMode.Table;
        } else {
            target = Util.getPropertyValue(componentElement, "SqlCommand");
            mode = AccessMode.Sql;
            if (target.isEmpty()) {
                target = Util.getPropertyValue(componentElement, "BulkInsertTableName");
                mode = AccessMode.Table;
            }
        }
        setConnectionName(component, connection, true, false, mode, target);
        if (connection != null) {
            isText = isText || connection.getModel().getStoreType() == 2;
        }
        // Created before processOutputs so the outputs' external columns are converted into it and
        // linked to the output columns.
        if(isReader) {
            outputCollection = new MIRConnectionDataSet();
            component.addConnectionDataSet(outputCollection);
            outputCollection.setName("Input");
        }
        isText = isText || mode == AccessMode.FlatFile || mode == AccessMode.RawFile || mode == AccessMode.VarFileName;
        processOutputs(componentElement, component, outputCollection, mode, target, connection, false);
        if (isText) {
            if (connection != null) {
                component.addFlatFileDescriptor(connection.getDescriptor());
                // Flat-file connection columns take the positions of same-named columns in the
                // connection's file data set, skipping positions of 0 or less, so their order
                // follows the file layout rather than the XML.
                if(mode == AccessMode.FlatFile && connection.getFileDataSet() != null && outputCollection != null) {
                    for(MIRFeature feature : connection.getFileDataSet().getFeatures()) {
                        MIRFeature col = outputCollection.getFeature(feature.getName());
                        if(col != null && feature.getPosition() > 0) {
                            col.setPosition(feature.getPosition());
                        }
                    }
                }
            } else {
                component.addFlatFileDescriptor(new MIRFixedWidthFileDescriptor());
            }
        }
        if (componentType.equals("Excel Source")) {
            Util.createUdp(component, "HierarchicalQuery", "true");
            if (mode == AccessMode.Table || mode == AccessMode.VarTable) {
                MIRClassifier inputCollection = outputCollection != null ? outputCollection : component.getOutputTransformationDataSet();
                // The operation of the output's incoming classifier map holds the sheet name; its
                // trailing $ is removed and written back, then used as a prefix, so Sheet1$ with
                // column Qty gives Sheet1 and Sheet1.Qty. Columns of the connection data set are
                // renamed when it exists, otherwise those of the output data set.
                target = normalizeExcelClassifierName(component.getOutputTransformationDataSet().getDestinationOfClassifierMap().getOperation());
                component.getOutputTransformationDataSet().getDestinationOfClassifierMap().setOperation(target);
                for (MIRFeature output : inputCollection.getFeatures().toArray(new MIRFeature[inputCollection.getFeatureCount()])) {
                    output.setName(target + "." + output.getName());
                    output.setLineageOption(8192);
                }
            }
        }
        return component;
    }
    /**
     * Builds a reader for an XML source. File modes make a flat-file Connection from the target
     * and attach its descriptor; inline XML text has no connection. A connection data set named
     * Input is created in every case to receive the external columns, and for inline text each of
     * its columns gets the operation @[variable] and a name taken from the output column it feeds.
     */
    private MIRReaderTransformation createXMLSource(MIRDiModel parent, Element componentElement) {
        MIRReaderTransformation component = new MIRReaderTransformation();
        processTransformation(parent, component, componentElement);
        component.setPositionBasedQuery(false);
        int access = Util.getInt(Util.getPropertyValue(componentElement, "AccessMode"));
        // AccessMode 0 reads XMLData and any other value XMLDataVariable; 1 is then handled as a
        // file variable and 2 as inline XML text with mode Undefined.
        String target = Util.getPropertyValue(componentElement, access == 0 ? "XMLData" : "XMLDataVariable");
        Connection connection = null;
        AccessMode mode = AccessMode.XmlFile;
        if(access == 2) {
            mode = AccessMode.Undefined;
        } else {
            connection = new Connection("", "", target, "", "", "", "Flat File", (byte)2, "");
            setConnectionName(component, connection, true, false, access == 1 ? AccessMode.VarFileName : mode, target);
            component.setPositionBasedQuery(false);
            component.addFlatFileDescriptor(connection.getDescriptor());
        }
        MIRConnectionDataSet outputCollection = new MIRConnectionDataSet();
        outputCollection.setName("Input");
        component.addConnectionDataSet(outputCollection);
        processOutputs(componentElement, component, outputCollection, mode, target, connection, true);
        if(access == 2) {// xml text
            for(MIRFeature col : outputCollection.getFeatureByPosition()) {
                Util.setAttributeOperation(col, "@[" + target + "]");
                MIRFeature outputColumn = col.getSourceOfFeatureMaps().first().getDestinationFeature();
                // The name joins the fed column's data set name, its own name and .$value$; for
                // example data set Output and column Qty give Output.Qty.$value$.
                col.setName(outputColumn.getParent().getName() + "." + outputColumn.getName() + ".$value$");
            }
        }
        return component;
    }
    /**
     * Shared by createReader and createXMLSource. For each output, creates a data set, converts
     * its columns with external columns linked into outputCollection, ensures a classifier map for
     * normal outputs and sets its operation from makeOperation. Outputs of modes other than
     * FlatFile get physical names; XML outputs get lineage option 8192 and /output/column.$value$
     * stereotypes; with setPhysical the connection columns copy positions from same-named output
     * columns.
     */
    private void processOutputs(Element componentElement,
            MIRReaderTransformation component,
            MIRConnectionDataSet outputCollection,
            AccessMode mode,
            String target,
            Connection connection,
            boolean setPhysical) {
        List<Element> outputs = Util.getChildElements(componentElement, "outputs", "output");
        for (Element outputElement : outputs) {
            boolean isErrorOut = outputElement.getAttribute("isErrorOut").equals("true");
            // Error outputs are only kept when componentPath has them as a path start, meaning
            // some component reads from them.
            if(!isErrorOut || componentPath.containsKey(Util.getId(outputElement))) {
            MIRTransformationDataSet outputDataSet = new MIRTransformationDataSet();
            Util.setNamesAndDescriptions(outputElement, outputDataSet);
            // A second normal output goes to the error slot if that is free; once both slots are
            // taken the loop stops, so any further outputs are ignored.
            if (!isErrorOut && component.getOutputTransformationDataSet() == null) {
                component.addOutputTransformationDataSet(outputDataSet);
            } else if (component.getErrorTransformationDataSet() == null) {
                component.addErrorTransformationDataSet(outputDataSet);
            }
            else {
                break;
            }
            processInputOutput(outputElement, outputDataSet, outputCollection, true, null, null);
            MIRClassifierMap classifierMap = outputDataSet.getDestinationOfClassifierMap();
            // Error outputs get no new classifier map, so an operation is set on them only if
            // processInputOutput already produced one.
            if (!isErrorOut && classifierMap == null) {
                classifierMap = new MIRClassifierMap();
                component.addClassifierMap(classifierMap);
            }
            if(mode == AccessMode.Script) {
                target = outputs.size() > 1 ? outputDataSet.getName() : "";
            }
            // makeOperation receives the connection data set when there is one, otherwise the
            // output data set; Table mode only needs it to be non-null.
            String operation = makeOperation(component, outputCollection == null ? outputDataSet : outputCollection, connection, mode, target);
            if (classifierMap != null) {
                if(classifierMap.getDestinationClassifier() == null)
                    classifierMap.addDestinationClassifier(outputDataSet);
                classifierMap.setOperation(operation);
            }
            if (mode != AccessMode.FlatFile) {
                setPhyscalName(outputDataSet);
            }
            if(mode == AccessMode.XmlFile) {
                for(MIRFeature feature : outputCollection.getFeatures()) {
                    feature.setLineageOption(8192);
                }
            }
            if(mode == AccessMode.XmlFile) {
                for(MIRFeature feature : outputDataSet.getFeatures()) {
                    feature.setStereotype("/" + outputDataSet.getName() + "/" + feature.getName() + ".$value$");
                }
            }
            // Connection columns with no same-named output column are numbered after the current
            // count; for example with 4 connection columns, two unmatched ones get 5 and 6.
            if(setPhysical && outputCollection != null) {
                int count = outputCollection.getFeatures().size();
                for(MIRFeature connectionFeature : outputCollection.getFeatures()) {
                    MIRFeature transformationFeature = outputDataSet.getFeature(connectionFeature.getName());
                    if(transformationFeature != null) {
                        connectionFeature.setPosition(transformationFeature.getPosition());
                    } 
                    else {
                        connectionFeature.setPosition((short)++count);
                    }
                }
            }
            }
        }
    }
    /**
     * Models the component as a generic connected transformation. The input is converted and
     * synchronized from upstream; a second input named Lookup Input is created empty as the
     * destination of a classifier map carrying SqlCommand, marked user-defined when non-empty.
     * Each output is converted and copies columns from its synchronous input. The empty handler
     * only makes processColumns read the column properties.
     */
    MIRGenericConnectedTransformation createSlowlyChangingDimension(MIRDiModel parent, Element componentElement, String componentType) throws MIRException {
        MIRGenericConnectedTransformation component = new MIRGenericConnectedTransformation();
        processTransformation(parent, component, componentElement);
        Connection connection = createConnection(parent, componentElement);
        String operation = "";
        if (connection != null) {
            component.setConnectionName(connection.getName());
        }
        operation = Util.getPropertyValue(componentElement, "SqlCommand");
        Element inputParent = Util.getChildElementsFirst(componentElement, "inputs", "input");
        if (inputParent != null) {
            MIRTransformationDataSet inputDataSet = new MIRTransformationDataSet();
            Util.setNamesAndDescriptions(inputParent, inputDataSet);
            component.addInputTransformationDataSet(inputDataSet);
            processInputOutput(inputParent, inputDataSet);
            synchronizeInput(Util.getId(inputParent), inputDataSet);
            MIRClassifierMap classifierMap = new MIRClassifierMap();
            if (!operation.isEmpty()) {
                classifierMap.setOperation(operation);
                component.setUserDefinedQuery(true);
            }
            // Lookup Input gets no columns here; it only serves as destination of the classifier
            // map that holds the SQL command.
            MIRTransformationDataSet refTable = new MIRTransformationDataSet();
            refTable.setName("Lookup Input");
            component.addInputTransformationDataSet(refTable);
            classifierMap.addDestinationClassifier(refTable);
            component.addClassifierMap(classifierMap);
        }
        List<Element> outputs = Util.getChildElements(componentElement, "outputs", "output");
        if (outputs != null) {
            for (Element outputElement : outputs) {
                MIRTransformationDataSet outputDataSet = new MIRTransformationDataSet();
                component.addOutputTransformationDataSet(outputDataSet);
                Util.setNamesAndDescriptions(outputElement, outputDataSet);
                processInputOutput(outputElement, outputDataSet, new IColumnProcessor() {
                    @Override
                    public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                    }

                    @Override
                    public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                    }
                });
                synchronizeOutput(outputElement, outputDataSet);
            }
        }
        return component;
    }

    /**
     * Fallback builder for types without a dedicated one and for builders that returned null.
     * Inputs are converted and synchronized from upstream; each output column is linked from the
     * input column found by clipped native id across all inputs, then outputs copy columns from
     * their synchronous input.
     */
    static MIRGenericTransformation createGeneric(MIRDiModel parent, Element componentElement, String componentType) {
        MIRGenericTransformation component = new MIRGenericTransformation();
        processTransformation(parent, component, componentElement);
        List<Element> inputs = Util.getChildElements(componentElement, "inputs", "input");
        if (inputs != null) {
            for (Element inputElement : inputs) {
                MIRTransformationDataSet inputDataSet = new MIRTransformationDataSet();
                Util.setNamesAndDescriptions(inputElement, inputDataSet);
                component.addInputTransformationDataSet(inputDataSet);
                processInputOutput(inputElement, inputDataSet);
                synchronizeInput(Util.getId(inputElement), inputDataSet);
            }
        }
        List<Element> outputs = Util.getChildElements(componentElement, "outputs", "output");
        if (outputs != null) {
            for (Element outputElement : outputs) {
                MIRTransformationDataSet outputDataSet = new MIRTransformationDataSet();
                component.addOutputTransformationDataSet(outputDataSet);
                Util.setNamesAndDescriptions(outputElement, outputDataSet);
                processInputOutput(outputElement, outputDataSet, new IColumnProcessor() {
                    @Override
                    public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                        String id = properties.get("InputColumnLineageID");
                        // Properties are tried in the order InputColumnLineageID, copyColumnId,
                        // InputId, SourceColumn, so a column carrying both copyColumnId and
                        // SourceColumn uses copyColumnId.
                        if (id == null || id.isEmpty()) {
                            id = properties.get("copyColumnId");
                        }
                        if (id == null || id.isEmpty()) {
                            id = properties.get("InputId");
                        }
                        if (id == null || id.isEmpty()) {
                            id = properties.get("SourceColumn");
                        }
                        if (id != null && !id.isEmpty()) {
                            id = Util.clipId(id);
                            MIRFeature feature = getByNativeId(component.getInputTransformationDataSets(), id);
                            if (feature != null) {
                                DesignTreeProcessor.linkAttributes(feature, column, null);
                            }
                        }
                    }

                    @Override
                    public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                    }
                });
                synchronizeOutput(outputElement, outputDataSet);
            }
        }
        return component;
    }

    /**
     * Models the cache transform as a writer-like transformation: with a connection, its name is
     * used and the operation is the connection's database name for the package's ObjectName
     * property. Input columns with a CacheColumnName take it as physical name, then every input
     * column is linked to a target column of that name, and only then are upstream columns pulled
     * in, so those added by synchronizeInput are not part of the writer links.
     */
    MIRGenericConnectedTransformation createCache(MIRDiModel parent, Element componentElement, String componentType) throws MIRException {
        MIRGenericConnectedTransformation component = new MIRGenericConnectedTransformation();
        processTransformation(parent, component, componentElement);
        Connection connection = createConnection(parent, componentElement);
        String operation = "";
        if (connection != null) {
            component.setConnectionName(connection.getName());
            operation = connection.getDbName(Util.getSSISPropertyValue(MicrosoftSqlServerIsImport.pmPackageRoot, "ObjectName"));
        }
        Element inputParent = Util.getChildElementsFirst(componentElement, "inputs", "input");
        if (inputParent != null) {
            MIRTransformationDataSet inputDataSet = new MIRTransformationDataSet();
            Util.setNamesAndDescriptions(inputParent, inputDataSet);
            component.addInputTransformationDataSet(inputDataSet);
            processInputOutput(inputParent, inputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                    String cacheColumnName = properties.get("CacheColumnName");
                    if (cacheColumnName != null && !cacheColumnName.isEmpty()) {
                        SsisSetPhysicalName(column, cacheColumnName);
                    }
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
            linkWriterFeatures(inputDataSet, operation, "");
            synchronizeInput(Util.getId(inputParent), inputDataSet);
        }
        return component;
    }

    /**
     * Builds a command component whose input feeds a connection data set named output through a
     * classifier map carrying SqlCommand. External columns first go into a temporary Input
     * connection data set so input columns get linked to them; positions are derived from those
     * links, then the temporary set is deleted. Outputs synchronous with the input, wired to a
     * path and not error outputs copy the input's columns.
     */
    MIRGenericConnectedTransformation createOLEDbCommand(MIRDiModel parent, Element componentElement, String componentType) throws MIRException {
        MIRGenericConnectedTransformation component = new MIRGenericConnectedTransformation();
        processTransformation(parent, component, componentElement);
        Connection connection = createConnection(parent, componentElement);
        String operation = "";
        if (connection != null) {
            component.setConnectionName(connection.getName());
        }
        operation = Util.getPropertyValue(componentElement, "SqlCommand");
        Element inputParent = Util.getChildElementsFirst(componentElement, "inputs", "input");
        MIRTransformationDataSet inputDataSet = new MIRTransformationDataSet();
        if (inputParent != null) {
            // The temporary Input connection data set only exists so processInputOutput links
            // input columns to the external columns; it is deleted further down.
            MIRConnectionDataSet inputCollection = new MIRConnectionDataSet();
            component.addConnectionDataSet(inputCollection);
            inputCollection.setName("Input");
            Util.setNamesAndDescriptions(inputParent, inputDataSet);
            component.addInputTransformationDataSet(inputDataSet);
            processInputOutput(inputParent, inputDataSet, inputCollection, true, null, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
            MIRClassifierMap classifierMap = new MIRClassifierMap();
            if (!operation.isEmpty()) {
                classifierMap.setOperation(operation);
                component.setUserDefinedQuery(true);
            }
            classifierMap.addSourceClassifier(inputDataSet);
            MIRConnectionDataSet outputCollection = new MIRConnectionDataSet();
            outputCollection.setName("output");
            component.addConnectionDataSet(outputCollection);
            classifierMap.addDestinationClassifier(outputCollection);
            component.addClassifierMap(classifierMap);
            if (inputParent != null) {
                synchronizeInput(Util.getId(inputParent), inputDataSet);
            }
            component.setPositionBasedQuery(true);
            // columns mapped to a Param_N column take position N, the others are numbered from the end
            int i = 0;
            // Example: an input column linked to Param_2 gets position 2; with 5 input columns the
            // first column with zero or several links gets 4 and the next 3. A single link to a
            // column not named Param_ leaves -1.
            for (MIRFeature feature : inputDataSet.getFeatures())
            {
                feature.setPosition((short) -1);
                if (feature.getSourceOfFeatureMapCount() == 1) {
                    // operation is reused here for the linked column's name; the SQL command was
                    // already stored on the classifier map.
                    operation = feature.getSourceOfFeatureMaps().first().getDestinationFeature().getName();
                    if (operation.startsWith("Param_")) {
                        feature.setPosition((short) Util.getInt(operation.substring(6)));
                    }
                } else {
                    feature.setPosition((short) (inputDataSet.getFeatureCount() - (++i)));
                }
            }
            // The incoming classifier map of the temporary set is deleted before the set itself;
            // the positions set above stay on the input columns.
            if(inputCollection.getDestinationOfClassifierMap() != null)
                inputCollection.getDestinationOfClassifierMap().delete();
            inputCollection.delete();
        }
        List<Element> outputs = Util.getChildElements(componentElement, "outputs", "output");
        for (Element outputElement : outputs)
        {
            String id = Util.getId(outputElement);
            // An output is processed only when all three tests hold; others are skipped entirely.
            if (inputDataSet.getNativeId().equals(outputElement.getAttribute("synchronousInputId")) && componentPath.containsKey(id) && !outputElement.getAttribute("isErrorOut").equals("true"))
            {
                MIRTransformationDataSet outputDataSet = new MIRTransformationDataSet();
                component.addOutputTransformationDataSet(outputDataSet);
                Util.setNamesAndDescriptions(outputElement, outputDataSet);
                processInputOutput(outputElement, outputDataSet);
                synchronizeOutput(inputDataSet, outputDataSet, true);
            }
        }
        return component;
    }

    /**
     * Builds a script transformation with both inputs and outputs, with gsvScripts as connection
     * name. By default each output column gets script([in1],[in2],...) over the input columns as
     * its operation. With the -s option, input columns are instead written to, and output columns
     * read from, bracketed script operations. Upstream columns are pulled in after the output is
     * processed, and the output copies columns from its synchronous input.
     */
    private MIRGenericConnectedTransformation createScript(MIRDiModel parent, Element componentElement, String componentType) throws MIRException {
        MIRGenericConnectedTransformation component = new MIRGenericConnectedTransformation();
        processTransformation(parent, component, componentElement);
        MIRTransformationDataSet inputDataSet;
        component.setConnectionName(gsvScripts);
        // -s is read from the bridge instance with false as default, so script lineage is on
        // unless -s is set.
        boolean useScriptLineage = !MicrosoftSqlServerIsImport.bridgeInstance.getMiscellaneousBoolean("-s", false);
        Element inputParent = Util.getChildElementsFirst(componentElement, "inputs", "input");
        inputDataSet = new MIRTransformationDataSet();
        if (inputParent != null) {
            Util.setNamesAndDescriptions(inputParent, inputDataSet);
            component.addInputTransformationDataSet(inputDataSet);
            processInputOutput(inputParent, inputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
            // The operation names the script with the input name in parentheses, for example
            // [P].[M_C(Input 0)].
            String operation = makeOperation(component, inputDataSet, null, AccessMode.Script, inputDataSet.getName());
            if (!useScriptLineage) {
                linkWriterFeatures(inputDataSet, operation, "script");
            }
        }
        Element outputParent = Util.getChildElementsFirst(componentElement, "outputs", "output");
        if (outputParent != null) {
            MIRTransformationDataSet outputDataSet = new MIRTransformationDataSet();
            Util.setNamesAndDescriptions(outputParent, outputDataSet);
            component.addOutputTransformationDataSet(outputDataSet);
            processInputOutput(outputParent, outputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                    // Each output column's operation lists the input columns present at this
                    // moment; columns added later by synchronizeInput do not appear in it.
                    if (useScriptLineage)
                        TransformationProcessor.linkColumnAsFunc("script", inputDataSet, column);
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
            String operation = makeOperation(component, outputDataSet, null, AccessMode.Script, outputDataSet.getName());
            if (!useScriptLineage) {
                linkReaderFeatures(outputDataSet, operation, "script");
            }
            // Upstream columns reach the input only when the component has an output element,
            // after the output has been handled.
            if (inputParent != null) {
                synchronizeInput(Util.getId(inputParent), inputDataSet);
            }
            synchronizeOutput(outputParent, outputDataSet);
        }
        return component;
    }

    /**
     * The input is converted and synchronized from upstream; each output column with a
     * SourceColumn property is tied to that input column, either as pivot([input]) when
     * PivotKeyValue is non-empty or as a direct feature map. Outputs do not copy columns from a
     * synchronous input.
     */
    static MIRGenericTransformation createPivot(MIRDiModel parent, Element componentElement, String componentType) {
        MIRGenericTransformation component = new MIRGenericTransformation();
        processTransformation(parent, component, componentElement);
        MIRTransformationDataSet inputDataSet, outputDataSet;
        inputDataSet = new MIRTransformationDataSet();
        Element inputParent = Util.getChildElementsFirst(componentElement, "inputs", "input");
        if (inputParent != null) {
            Util.setNamesAndDescriptions(inputParent, inputDataSet);
            component.addInputTransformationDataSet(inputDataSet);
            processInputOutput(inputParent, inputDataSet);
            synchronizeInput(Util.getId(inputParent), inputDataSet);
        }
        Element outputParent = Util.getChildElementsFirst(componentElement, "outputs", "output");
        if (outputParent != null) {
            outputDataSet = new MIRTransformationDataSet();
            component.addOutputTransformationDataSet(outputDataSet);
            Util.setNamesAndDescriptions(outputParent, outputDataSet);

            processInputOutput(outputParent, outputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                    String id = properties.get("SourceColumn");
                    String pivot = properties.get("PivotKeyValue");
                    if (id != null && !id.isEmpty()) {
                        id = Util.clipId(id);
                        MIRFeature feature = getByNativeId(inputDataSet, id);
                        if (feature != null) {
                            // A pivoted column only gets the operation text, for example
                            // pivot([Sales]), with no source link; an empty PivotKeyValue gives a
                            // plain pass-through link.
                            if (!pivot.isEmpty()) {
                                Util.setAttributeOperation(column, String.format("pivot([%s])", feature.getName()));
                            } else {
                                DesignTreeProcessor.linkAttributes(feature, column, null);
                            }
                        }
                    }
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
        }
        return component;
    }

    /**
     * The output is converted first so input columns can find their destination by
     * DestinationColumn. Input columns with a PivotKeyValue are gathered as [A],[B] and the
     * destination id of the first one is kept; other inputs get direct links. At the end that
     * destination gets unpivot([A],[B]); for example inputs Q1 and Q2 both pointing at Sales give
     * unpivot([Q1],[Q2]) on Sales.
     */
    static MIRGenericTransformation createUnpivot(MIRDiModel parent, Element componentElement, String componentType) {
        MIRGenericTransformation component = new MIRGenericTransformation();
        processTransformation(parent, component, componentElement);
        MIRTransformationDataSet inputDataSet, outputDataSet;
        outputDataSet = new MIRTransformationDataSet();
        StringBuilder pivotkey = new StringBuilder();
        StringBuilder unpivot = new StringBuilder();
        Element outputParent = Util.getChildElementsFirst(componentElement, "outputs", "output");
        if (outputParent != null) {
            component.addOutputTransformationDataSet(outputDataSet);
            Util.setNamesAndDescriptions(outputParent, outputDataSet);
            processInputOutput(outputParent, outputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                    String pivot = properties.get("PivotKey");
                    if (pivot != null && Util.getBooleanValue(pivot)) {
                    }
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }

            });
        }
        Element inputParent = Util.getChildElementsFirst(componentElement, "inputs", "input");
        if (inputParent != null) {
            inputDataSet = new MIRTransformationDataSet();
            Util.setNamesAndDescriptions(inputParent, inputDataSet);
            component.addInputTransformationDataSet(inputDataSet);

            processInputOutput(inputParent, inputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                    String id = properties.get("DestinationColumn");
                    String pivot = properties.get("PivotKeyValue");
                    if (id != null && !id.isEmpty()) {
                        id = Util.clipId(id);
                        MIRFeature feature = getByNativeId(outputDataSet, id);
                        if (feature != null) {
                            if (!pivot.isEmpty()) {
                                // Only the first pivoted input column records its destination id;
                                // later ones only append ,[name].
                                if (unpivot.length() > 0) {
                                    unpivot.append(",");
                                } else {
                                    pivotkey.append(id);
                                }
                                unpivot.append(String.format("[%s]", column.getName()));
                            } else {
                                DesignTreeProcessor.linkAttributes(column, feature, null);
                            }
                        }
                    }
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
            synchronizeInput(Util.getId(inputParent), inputDataSet);
        }
        // Nothing is set when no input column carried a PivotKeyValue.
        if (pivotkey.length() > 0 && unpivot.length() > 0) {
            Util.setAttributeOperation(getByNativeId(outputDataSet, pivotkey.toString()), String.format("unpivot(%s)", unpivot.toString()));
        }
        return component;
    }

    /**
     * Models term extraction as a lookup. A DATA data set holds a LOOKUP CONDITION and a column
     * named after OutTermColumn, fed by a classifier map with Select column FROM table, for
     * example Select Term FROM Terms. The first input column gives the condition [input].[col] =
     * [term]. In normal outputs position 1 is linked from that input column with the term column
     * as control feature, and position 2 gets TFIDF or COUNT of the first output column.
     */
    MIRTransformation createTermExtraction(MIRDiModel parent, Element componentElement, String componentType) throws MIRException {
        MIRLookupTransformation component = new MIRLookupTransformation();
        processTransformation(parent, component, componentElement);
        component.setUserDefinedQuery(true);
        String operation = "";
        String condition = "";
        Connection connection = createConnection(parent, componentElement);
        if (connection != null) {
            component.setConnectionName(connection.getName());
        }
        MIRTransformationDataSet lookupInputDataSet = new MIRTransformationDataSet();
        lookupInputDataSet.setName("DATA");
        component.addDataTransformationDataSet(lookupInputDataSet);
        MIRClassifierMap classifierMap = new MIRClassifierMap();
        classifierMap.setName("DATA");
        classifierMap.setNativeType("Data");
        classifierMap.addDestinationClassifier(lookupInputDataSet);
        component.addClassifierMap(classifierMap);
        MIRCondition attribute = new MIRCondition();
        attribute.setName("LOOKUP CONDITION");
        lookupInputDataSet.addFeatureUniqueName(attribute);

        MIRFeatureMap featureMap = new MIRFeatureMap();
        featureMap.addDestinationFeature(attribute);
        classifierMap.addFeatureMap(featureMap);

        String column = Util.getPropertyValue(componentElement, "OutTermColumn");
        String table = Util.getPropertyValue(componentElement, "OutTermTable");
        // NeedReferenceData decides at the end whether the DATA classifier map is kept; ScoreType
        // 1 selects TFIDF for the second output column, any other value COUNT.
        boolean addData = Util.getBooleanValue(Util.getPropertyValue(componentElement, "NeedReferenceData"));
        int scoreType = Util.getInt(Util.getPropertyValue(componentElement, "ScoreType"));
        operation = "Select " + column + " FROM " + table;

        MIRFeature termColumn = new MIRTransformationDataAttribute();
        termColumn.setName(column);
        lookupInputDataSet.addFeature(termColumn);
        Element inputParent = Util.getChildElementsFirst(componentElement, "inputs", "input");
        if (inputParent != null) {
            MIRTransformationDataSet controlDataSet = new MIRTransformationDataSet();
            Util.setNamesAndDescriptions(inputParent, controlDataSet);
            component.addControlTransformationDataSet(controlDataSet);
            processInputOutput(inputParent, controlDataSet);

            MIRTransformationDataAttribute controlColumn = (MIRTransformationDataAttribute) controlDataSet.getFeatures().first();
            if (controlColumn != null) {
                lookupInputDataSet.getFeatures().first().addType(controlColumn.getType());
                condition = condition + String.format("[%s].[%s] = [%s]", controlDataSet.getName(), controlColumn.getName(), termColumn.getName());
            }
        }
        List<Element> outputs = Util.getChildElements(componentElement, "outputs", "output");
        if (outputs != null) {
            for (Element outputElement : outputs) {
                boolean isErrorOut = outputElement.getAttribute("isErrorOut").equals("true");
                MIRTransformationDataSet outputDataSet = new MIRTransformationDataSet();
                Util.setNamesAndDescriptions(outputElement, outputDataSet);
                if (!isErrorOut) {
                    component.addOutputTransformationDataSet(outputDataSet);
                    processInputOutput(outputElement, outputDataSet, new IColumnProcessor() {
                        @Override
                        public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                            if (component.getControlTransformationDataSet() != null && component.getControlTransformationDataSet().getFeatureCount() > 0) {
                                // Relies on processColumns numbering output columns 1, 2, 3 in XML
                                // order before the handler runs.
                                if (column.getPosition() == 1) {
                                    DesignTreeProcessor.linkAttributes(component.getControlTransformationDataSet().getFeatures().first(), column, null);
                                    MIRBridgeLib.addControlFeature(MIRBridgeLib.getDestinationOfFeatureMap(column, true), termColumn);
                                } else if (column.getPosition() == 2) {
                                    MIRFeature source = MIRBridgeLib.getFeatureByPosition(outputDataSet, (short) 1);
                                    if (source != null) {
                                        MIRFeatureMap attributeMap = MIRBridgeLib.getDestinationOfFeatureMap(column, true);
                                        attributeMap.setOperation(String.format("%s(%s)", scoreType == 1 ? "TFIDF" : "COUNT", source.getName()));
                                        MIRBridgeLib.addControlFeature(attributeMap, source);
                                    }
                                }
                            }
                        }

                        @Override
                        public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                        }
                    });
                } else {
                    component.addErrorTransformationDataSet(outputDataSet);
                    processInputOutput(outputElement, outputDataSet);
                }
            }
        }
        // The control input is synchronized only after the outputs are built, and an error output
        // copies its columns from it without relinking existing ones.
        if (component.getControlTransformationDataSet() != null) {
            synchronizeInput(component.getControlTransformationDataSet());
            if (component.getErrorTransformationDataSet() != null) {
                synchronizeOutput(component.getControlTransformationDataSet(), component.getErrorTransformationDataSet(), false);
            }
        }
        // Without NeedReferenceData the DATA classifier map is deleted, so the reference table is
        // not part of the model.
        if (!addData) {
            classifierMap.delete();
        }
        featureMap.setOperation(condition);
        classifierMap.setOperation(operation);
        return component;
    }

    /**
     * Builds a lookup, plain, Fuzzy or Term, with a DATA data set for the reference side, a match
     * output, an error output, and a classifier map from the control input to DATA whose LOOKUP
     * CONDITION feature map carries the join condition. The reference query comes from component
     * properties or, failing that, from the connection. Outputs are chosen among the output
     * elements by whether they are wired, and plain lookups copy control columns into the outputs
     * at the end.
     */
    MIRTransformation createLookup(MIRDiModel parent, Element componentElement, String componentType) throws MIRException {
        MIRLookupTransformation component = new MIRLookupTransformation();
        processTransformation(parent, component, componentElement);
        boolean isTermLookup = componentType.equals("Term Lookup");
        boolean isFuzzy = componentType.equals("Fuzzy Lookup");
        String operation = "";
        String condition = "";
        int noMatchBehavior = Util.getInt(Util.getPropertyValue(componentElement, "NoMatchBehavior"));
        int connectMode = Util.getInt(Util.getPropertyValue(componentElement, "ConnectionType"));
        int lookupType = Util.getInt(Util.getPropertyValue(componentElement, "CacheType"));
        
        // ConnectionType 1 skips the SQL properties; a non-zero CacheType tries SqlCommandParam
        // before SqlCommand.
        if (connectMode != 1) {
            if (lookupType != 0) {
                operation = Util.getPropertyValue(componentElement, "SqlCommandParam");
            }
            if (operation.isEmpty()) {
                operation = Util.getPropertyValue(componentElement, "SqlCommand");
            }
        }
        Connection connection = createConnection(parent, componentElement);
        if (connection != null) {
            component.setConnectionName(connection.getName());
        }
        
        component.setUserDefinedQuery(true);
        
        MIRTransformationDataSet lookupInputDataSet = new MIRTransformationDataSet();
        lookupInputDataSet.setName("DATA");
        lookupInputDataSet.setNativeType("Input");
        component.addDataTransformationDataSet(lookupInputDataSet);
        
        MIRTransformationDataSet lookupMatchOutputDataSet = new MIRTransformationDataSet();
        component.addOutputTransformationDataSet(lookupMatchOutputDataSet);
        MIRTransformationDataSet lookupErrorOutputDataSet = new MIRTransformationDataSet();
        component.addErrorTransformationDataSet(lookupErrorOutputDataSet);

        MIRClassifierMap classifierMap = new MIRClassifierMap();
        classifierMap.setName("DATA");
        classifierMap.setNativeType("Data");
        classifierMap.addDestinationClassifier(lookupInputDataSet);
        component.addClassifierMap(classifierMap);
        
        MIRCondition attribute = new MIRCondition();
        attribute.setName("LOOKUP CONDITION");
        lookupInputDataSet.addFeatureUniqueName(attribute);

        MIRFeatureMap featureMap = new MIRFeatureMap();
        featureMap.addDestinationFeature(attribute);
        classifierMap.addFeatureMap(featureMap);


        String termColumnName = Util.getPropertyValue(componentElement, isTermLookup ? "RefTermColumn" : "OutTermColumn");
        // Fuzzy lookups take the reference table from ReferenceTableName after
        // Util.convertHexToString; other lookups have no table name here.
        String table = isFuzzy? Util.convertHexToString(Util.getPropertyValue(componentElement, "ReferenceTableName")): "";
        
        if (isTermLookup) {
            // Term lookups build Select RefTermColumn FROM RefTermTable, for example Select Term
            // FROM Terms, and add a DATA column of that name.
            String refercneTable = Util.getPropertyValue(componentElement,( isTermLookup ? "RefTermTable" : "OutTermTable"));
            operation = "Select " + termColumnName + " FROM " + refercneTable;

            MIRFeature refercneMatchColumn = new MIRTransformationDataAttribute();
            refercneMatchColumn.setName(termColumnName);
           lookupInputDataSet.addFeature(refercneMatchColumn);
        }

        HashMap<String, String> referenceMap = new HashMap<>();
        Element inputParent = Util.getChildElementsFirst(componentElement, "inputs", "input");
        if (inputParent != null) {
            String inputId = Util.getId(inputParent);
            // The control data set is registered under the input id and synchronized from upstream
            // before the input columns are read, so its columns come only from the upstream
            // output; the inputColumns below are used to find term, copy and join columns among
            // them by lineageId.
            MIRTransformationDataSet controlDataSet = new MIRTransformationDataSet();
            controlDataSet.setNativeType("Input");
            controlDataSet.setNativeId(inputId);
            TransformationProcessor.componentElement.put(inputId, controlDataSet);
            Util.setNamesAndDescriptions(inputParent, controlDataSet);
            component.addControlTransformationDataSet(controlDataSet);
            classifierMap.addSourceClassifier(controlDataSet);
            synchronizeInput(inputId, controlDataSet);

            for (Element refernceElement : Util.getChildElements(inputParent, "inputColumns", "inputColumn")) {
                String id = refernceElement.getAttribute("lineageId");
                
                MIRFeature feature = getByNativeId(controlDataSet, id);
                // For term lookups, a column with a positive InputColumnType gives its type to the
                // DATA term column and sets the condition [term] = [input].[col]; a later such
                // column replaces the condition instead of adding to it. No join or copy handling
                // follows for term lookups.
                if (isTermLookup) {
                    String inputColumnType =Util.getPropertyValue(refernceElement, "InputColumnType");
                    
                    if (!inputColumnType.isEmpty() &&  Util.getInt(inputColumnType) > 0 && feature != null) {
                        MIRTransformationDataAttribute tRef =(MIRTransformationDataAttribute) lookupInputDataSet.getFeature(termColumnName);
                        if (tRef != null ) {
                            if(feature.getType() != null) {
                                tRef.addType(feature.getType());
                            }
                        }
                        condition = String.format("[%s] = [%s].[%s]", termColumnName, controlDataSet.getName(), feature.getName());
                    }
                    continue;
                }
                String joinColumn =Util.getPropertyValue(refernceElement, "JoinToReferenceColumn");
                String copy =Util.getPropertyValue(refernceElement, "CopyFromReferenceColumn");
                // A CopyFromReferenceColumn adds a column to the match output and, when present,
                // the error output, each linked from the DATA column of that reference name;
                // referenceMap records lineage id against reference name.
                if (!copy.isEmpty()) {
                    linkRefrenceColumn(refernceElement, component.getOutputTransformationDataSet(), lookupInputDataSet);
                    if(component.getErrorTransformationDataSet() != null) {
                        linkRefrenceColumn(refernceElement, component.getErrorTransformationDataSet(), lookupInputDataSet);
                    }
                    referenceMap.put(id, copy);
                }
                // A JoinToReferenceColumn adds the DATA join column once, with the input column's
                // native id and type, and appends [input].[col] = [join] to the condition with
                // AND; for example joins CustId to Id and Region to Reg give [Input].[CustId] =
                // [Id] AND [Input].[Region] = [Reg]. Fuzzy lookups rebuild the operation as SELECT
                // [join] FROM table each time, so the last join column wins.
                if (!joinColumn.isEmpty() && feature != null) {
                    if(lookupInputDataSet.getFeature(joinColumn) == null) {
                        MIRTransformationDataAttribute dataFeature = new MIRTransformationDataAttribute();
                        dataFeature.setNativeId(id);
                        dataFeature.setName(joinColumn);
                        dataFeature.addType(feature.getType());
                        lookupInputDataSet.addFeature(dataFeature);
                    }
                    if (!condition.isEmpty()) {
                        condition = condition + " AND ";
                    }
                    condition = condition + String.format( "[%s].[%s] = [%s]", controlDataSet.getName(), feature.getName(), joinColumn);
                    if(isFuzzy)  {
                        operation = String.format("SELECT [%s] FROM %s", joinColumn, table);
                    }
                }
            }
        }

        List<Element> outputs = Util.getChildElements(componentElement, "outputs", "output");
        Element primaryElement = null;
        Element matchElement = null;
        Element errorElement = null;
        // Error outputs go to errorElement, the last one seen winning; the first normal output
        // becomes primaryElement, and with NoMatchBehavior 1 a later normal output becomes
        // matchElement.
        if(outputs != null && outputs.size() > 0) {
        for (Element outputElement : outputs) {
            boolean isErrorOut = outputElement.getAttribute("isErrorOut").equals("true");
            if (isErrorOut) {
                errorElement = outputElement;
                continue;
            }
            if (primaryElement == null) {
                primaryElement = outputElement;
                continue;
            } else if (noMatchBehavior == 1) {
                matchElement = outputElement;
            }
        }
        // The -ep option adds the connection type, cache type and no-match behavior as optional
        // user-defined properties; the last one is read from the primary output's
        // errorRowDisposition.
        if (MicrosoftSqlServerIsImport.bridgeInstance.getMiscellaneousBoolean("-ep", false)) {
            createLookupOptionalUDP(component, connectMode, lookupType, primaryElement);
        }
        // A wired extra output takes the error slot when the primary output is wired too, and
        // replaces the primary output otherwise; an unwired extra output is ignored.
        if(matchElement != null) {
            boolean primaryIsConnected = primaryElement == null ? false : componentPath.containsKey(Util.getId(primaryElement));
            if(componentPath.containsKey(Util.getId(matchElement))) {
                if (primaryIsConnected) {
                    errorElement = matchElement;
                } else {
                    primaryElement = matchElement;
                }
            } 
        }
        if (primaryElement != null) {
            Util.setNamesAndDescriptions(primaryElement, lookupMatchOutputDataSet);
            // Passing DATA as reference links output columns carrying CopyFromReferenceColumn from
            // DATA columns of that name. The handler only acts for fuzzy and term lookups: a Term
            // column links from the DATA term column, fuzzy match columns with ColumnType 0 link
            // from SourceInputColumnLineageID, and term lookup columns from CustomLineageID, both
            // resolved in the control input.
            processInputOutput(primaryElement, lookupMatchOutputDataSet, null, lookupInputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                    // process fuzzy match
                    if (isFuzzy || isTermLookup) {
                        if (component.getControlTransformationDataSet() != null ) {
                            if(isTermLookup && column.getName().equalsIgnoreCase("Term")) {
                                MIRTransformationDataAttribute tRef =(MIRTransformationDataAttribute) lookupInputDataSet.getFeature(termColumnName);
                                if (tRef != null ) {
                                   DesignTreeProcessor.linkAttributes(tRef, column, null);
                                }
                            }
                            String id = null;
                            if (isFuzzy) {
                                String matchCol = properties.get("ColumnType");
                                if(matchCol != null && !matchCol.isEmpty() && Util.getInt(matchCol) == 0) { // match column
                                    id = properties.get("SourceInputColumnLineageID"); // source
                                }
                            } else { 
                                id = properties.get("CustomLineageID");
                            }
                            if (id != null) {
                                id = Util.clipId(id);
                                MIRFeature feature = getByNativeId(component.getControlTransformationDataSet(), id);
                                if (feature != null) {
                                   DesignTreeProcessor.linkAttributes(feature, column, null);
                                }
                            }
                        }
                    }
                }
                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
        }
        if (errorElement != null) {
            Util.setNamesAndDescriptions(errorElement, lookupErrorOutputDataSet);
            processInputOutput(errorElement, lookupErrorOutputDataSet);
        }
        }
        // Fallback when no operation was found: a store type 2 connection other than gsvCache uses
        // the file name of its connection string, so C:/data/ref.txt gives ref.txt; otherwise a
        // SELECT over DATA's columns from the cache connection's stereotype or from DATA's name.
        if (operation.isEmpty() && connection != null) {
            boolean isCache = connection.getName().equals(gsvCache);
            if (connection.getModel().getStoreType() == 2 && !isCache) {
                operation = Paths.get(connection.getConnectionString()).getFileName().toString();
            } else {
                operation = TransformationProcessor.createSelectSql(lookupInputDataSet, isCache ? connection.getModel().getStereotype() : lookupInputDataSet.getName());
            }
        }
        // The error data set was created up front and is deleted when no error element gave it a
        // name.
        if (component.getErrorTransformationDataSet().getName().isEmpty()) {
            component.getErrorTransformationDataSet().delete();
        }

        // With a control input, plain lookups copy its columns into the match output; fuzzy and
        // term lookups skip that, while a remaining error output gets them in every kind of
        // lookup.
        if (component.getControlTransformationDataSet() != null) {
            if(!isTermLookup && !isFuzzy) {
                synchronizeOutput(component.getControlTransformationDataSet(), component.getOutputTransformationDataSet(),false);
            }
            if (component.getErrorTransformationDataSet() != null) {
                synchronizeOutput(component.getControlTransformationDataSet(), component.getErrorTransformationDataSet(), false);
            }
        }
        featureMap.setOperation(condition);

        classifierMap.setOperation(operation);
        return component;
    }

    /**
     * Converts and synchronizes the input, then builds an output holding a GROUP BY CONDITION.
     * Each output column is mapped from the input column named by AggregationColumnId according to
     * AggregationType: 0 gives GROUP BY [col] and feeds the condition, 1, 3, 4, 5, 6 and 7 give
     * COUNT, COUNT(DISTINCT), SUM, AVERAGE, MIN and MAX. A column without an id and type 2 gets
     * COUNT(*) and links every input column to the condition.
     */
    static MIRAggregationTransformation createAggregator(MIRDiModel parent, Element componentElement, String componentType) {
        MIRAggregationTransformation component = new MIRAggregationTransformation();
        processTransformation(parent, component, componentElement);
        MIRTransformationDataSet inputDataSet;
        inputDataSet = new MIRTransformationDataSet();
        component.addInputTransformationDataSet(inputDataSet);
        Element inputParent = Util.getChildElementsFirst(componentElement, "inputs", "input");
        if (inputParent != null) {
            Util.setNamesAndDescriptions(inputParent, inputDataSet);
            processInputOutput(inputParent, inputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
            synchronizeInput(Util.getId(inputParent), inputDataSet);
        }

        Element outputParent = Util.getChildElementsFirst(componentElement, "outputs", "output");
        MIRTransformationDataSet outputDataSet = new MIRTransformationDataSet();
        component.addOutputTransformationDataSet(outputDataSet);
        // The condition is added before the output element is read, so it exists even when the
        // component has no output element.
        MIRCondition condition = new MIRCondition();
        condition.setName("GROUP BY CONDITION");
        outputDataSet.addFeatureUniqueName(condition);
        StringBuilder operation = new StringBuilder();
        if (outputParent != null) {
            Util.setNamesAndDescriptions(outputParent, outputDataSet);
            processInputOutput(outputParent, outputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                    String id = properties.get("AggregationColumnId");
                    String sType = properties.get("AggregationType");
                    int etype = -1;
                    if (!sType.isEmpty()) {
                        etype = Util.getInt(sType);
                    }

                    String sql = "UNKNOWN";
                    // An id that is missing, empty or 0 means no single source column; only
                    // AggregationType 2 is handled then.
                    if (id == null || id.isEmpty() || id.equals("0")) {
                        if (etype == 2) {// table.*
                            for (MIRFeature feature : inputDataSet.getFeatures()) {
                                DesignTreeProcessor.linkAttributes(feature, condition, null);
                                if (operation.length() > 0) {
                                    operation.append(",");
                                }
                                operation.append(feature.getName());
                            }
                            TransformationProcessor.createDestinationFeatureMap(column, "COUNT(*)");
                        }
                    } else {
                        id = Util.clipId(id);
                        MIRFeature feature = getByNativeId(inputDataSet, id);
                        if (feature != null) {
                            switch (etype) {
                                case 0:// group by
                                    sql = String.format("GROUP BY [%s]", feature.getName());
                                    break;
                                case 1:// count
                                    sql = String.format("COUNT([%s])", feature.getName());
                                    break;
                                case 3:// count disticnt
                                    sql = String.format("COUNT(DISTINCT [%s])", feature.getName());
                                    break;
                                case 4:// sum
                                    sql = String.format("SUM([%s])", feature.getName());
                                    break;
                                case 5:// avegage
                                    sql = String.format("AVERAGE([%s])", feature.getName());
                                    break;
                                case 6:// min
                                    sql = String.format("MIN([%s])", feature.getName());
                                    break;
                                case 7:// max
                                    sql = String.format("MAX([%s])", feature.getName());
                                    break;
                                default:
                                    break;
                            }
                            // The feature map is made with the input as source; group by and count
                            // distinct keep that source, every other type has it removed so only
                            // the operation text remains.
                            MIRFeatureMap attributeMap = DesignTreeProcessor.linkAttributes(feature, column, null);
                            attributeMap.setOperation(sql);
                            switch (etype) {
                                case 3:// count disticnt
                                    break;
                                case 0:// group by
                                    DesignTreeProcessor.linkAttributes(feature, condition, null);
                                    if (operation.length() > 0) {
                                        operation.append(",");
                                    }
                                    // Group-by entries use the output column's name, while the
                                    // type 2 case above uses input column names; for example
                                    // group-by outputs Region and Year collect Region,Year.
                                    operation.append(column.getName());
                                    break;
                                case 1:// count
                                case 4:// sum
                                case 5:// avegage
                                case 6:// min
                                case 7:// max
                                default:
                                    attributeMap.removeSourceFeature(attributeMap.getSourceFeatures().first());
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
            // The prefix is added once after all columns, turning Region,Year into GROUP BY
            // Region,Year on the condition's incoming feature map.
            if (operation.length() > 0) {
                operation.insert(0, "GROUP BY ");
                TransformationProcessor.createDestinationFeatureMap(condition, operation.toString());
            }
        }
        return component;
    }

    /**
     * Converts and synchronizes the input, then links each output column from the input column
     * whose clipped native id is its SortColumnId property. Output columns without a match stay
     * unlinked, and the output does not copy from a synchronous input.
     */
    static MIRSortingTransformation createSorter(MIRDiModel parent, Element componentElement, String componentType) {
        MIRSortingTransformation component = new MIRSortingTransformation();
        processTransformation(parent, component, componentElement);
        MIRTransformationDataSet inputDataSet;
        inputDataSet = new MIRTransformationDataSet();
        Element inputParent = Util.getChildElementsFirst(componentElement, "inputs", "input");
        if (inputParent != null) {
            Util.setNamesAndDescriptions(inputParent, inputDataSet);
            component.addInputTransformationDataSet(inputDataSet);
            processInputOutput(inputParent, inputDataSet);
            synchronizeInput(Util.getId(inputParent), inputDataSet);
        }

        Element outputParent = Util.getChildElementsFirst(componentElement, "outputs", "output");
        if (outputParent != null) {
            MIRTransformationDataSet outputDataSet = new MIRTransformationDataSet();
            component.addOutputTransformationDataSet(outputDataSet);
            Util.setNamesAndDescriptions(outputParent, outputDataSet);
            processInputOutput(outputParent, outputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                    String id = properties.get("SortColumnId");
                    id = Util.clipId(id);
                    MIRFeature feature = getByNativeId(inputDataSet, id);
                    if (feature != null) {
                        DesignTreeProcessor.linkAttributes(feature, column, null);
                    }
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
        }
        return component;
    }

    /**
     * Wraps the text in funcName(...) when mapFlags has any bit of flagToTest set; for example
     * Uppercase set on Name gives Uppercase(Name).
     */
    public static void setFunction(int mapFlags, int flagToTest, String funcName, StringBuilder operation) {
        if ((mapFlags & flagToTest) > 0) {
            operation.insert(0, funcName + "(");
            operation.append(")");
            mapFlags &= ~flagToTest;
        }
    }

    /**
     * Applies the flags in the fixed order of the calls below, each wrapping the result so far, so
     * later functions end up outermost. Example: Lowercase and FullWidth set on column Name give
     * FullWidth(Lowercase(Name)). TraditionalChinese is applied before LinguisticCasing, and
     * SimplifiedChinese last.
     */
    public static String getFuncNameForCharacterMap(int mapFlags, String collumnName) {
        class enmFuncType {

            static final int Lowercase = 0x00000100;
            static final int Uppercase = 0x00000200;
            static final int ByteReversal = 0x00000800;
            static final int Hiragana = 0x00100000;  // Japanese
            static final int Katakana = 0x00200000;  // Japanese
            static final int HalfWidth = 0x00400000;
            static final int FullWidth = 0x00800000;
            static final int SimplifiedChinese = 0x02000000;
            static final int TraditionalChinese = 0x04000000;
            static final int LinguisticCasing = 0x01000000;
        }
        StringBuilder operation = new StringBuilder(collumnName);
        setFunction(mapFlags, enmFuncType.Lowercase, "Lowercase", operation);
        setFunction(mapFlags, enmFuncType.Uppercase, "Uppercase", operation);
        setFunction(mapFlags, enmFuncType.ByteReversal, "ByteReversal", operation);
        setFunction(mapFlags, enmFuncType.Hiragana, "Hiragana", operation);
        setFunction(mapFlags, enmFuncType.Katakana, "Katakana", operation);
        setFunction(mapFlags, enmFuncType.HalfWidth, "HalfWidth", operation);
        setFunction(mapFlags, enmFuncType.FullWidth, "FullWidth", operation);
        setFunction(mapFlags, enmFuncType.TraditionalChinese, "TraditionalChinese", operation);
        setFunction(mapFlags, enmFuncType.LinguisticCasing, "LinguisticCasing", operation);
        setFunction(mapFlags, enmFuncType.SimplifiedChinese, "SimplifiedChinese", operation);
        return operation.toString();
    }

    /**
     * Handles Derived Column, Data Conversion and Character Map. An input column with a formula,
     * from FriendlyExpression or built from MapFlags, gets a copy in the output carrying that
     * formula. Output columns get ConvertTo_type(source) for conversions, a character-map formula
     * over the source column, or their FriendlyExpression. Finally input columns not yet in the
     * output by native id are copied there and linked, as both data sets share this component.
     */
    static MIRExpressionTransformation createExpression(MIRDiModel parent, Element componentElement, String componentType) {
        MIRExpressionTransformation component = new MIRExpressionTransformation();
        processTransformation(parent, component, componentElement);
        final boolean isCast = componentType.equals("Data Conversion");
        final boolean isCharacterMap = componentType.equals("Character Map");
        MIRTransformationDataSet inputDataSet, outputDataSet;
        inputDataSet = new MIRTransformationDataSet();
        component.addInputTransformationDataSet(inputDataSet);
        HashMap<String, String> refernceToColumn = new HashMap<String, String>();
        Element outputParent = Util.getChildElementsFirst(componentElement, "outputs", "output");
        outputDataSet = new MIRTransformationDataSet();
        component.addOutputTransformationDataSet(outputDataSet);
        Element inputParent = Util.getChildElementsFirst(componentElement, "inputs", "input");
        if (inputParent != null) {
            Util.setNamesAndDescriptions(inputParent, inputDataSet);
            processInputOutput(inputParent, inputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                    String formula = null;
                    // For Character Map the input formula is built from MapFlags over the column's
                    // own name; for the other types it is FriendlyExpression.
                    if (isCharacterMap) {
                        String maps = properties.get("MapFlags");
                        if (maps != null) {
                            formula = getFuncNameForCharacterMap(Util.getInt(maps), column.getName());
                        }
                    } else {
                        formula = properties.get("FriendlyExpression");
                    }
                    if (formula != null && !formula.isEmpty()) {
                        // an in-place expression becomes a derived copy of the column in the output
                        MIRTransformationDataAttribute opFeature = Util.copyDataAtribute(column);
                        outputDataSet.addFeature(opFeature);
                        Util.setAttributeOperation(opFeature, formula);
                        refernceToColumn.put(column.getNativeId(), formula);
                    }
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
            synchronizeInput(Util.getId(inputParent), inputDataSet);
        }
        if (outputParent != null) {
            Util.setNamesAndDescriptions(outputParent, outputDataSet);
            processInputOutput(outputParent, outputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                    String formula = null;
                    if (isCast) {
                        String id = properties.get("SourceInputColumnLineageID");
                        if (id != null && !id.isEmpty()) {
                            id = Util.clipId(id);
                            MIRFeature feature = getByNativeId(inputDataSet, id);
                            if (feature != null) {
                                // Names containing a space are double-quoted: column Unit Price
                                // converted to native type T gives ConvertTo_T("Unit Price").
                                String fName = !feature.getName().contains(" ") ? feature.getName() : String.format("\"%s\"", feature.getName());
                                formula = String.format("ConvertTo_%s(%s)", column.getType().getNativeDataType(), fName);
                            }
                        }
                    } else if (isCharacterMap) {
                        String id = properties.get("InputColumnLineageID");
                        String maps = properties.get("MapFlags");
                        if (id != null && maps != null && !id.isEmpty()) {
                            id = Util.clipId(id);
                            MIRFeature feature = getByNativeId(inputDataSet, id);
                            if (feature != null) {
                                formula = getFuncNameForCharacterMap(Util.getInt(maps), feature.getName());
                            }
                        }

                    } else {
                        formula = properties.get("FriendlyExpression");
                    }
                    // A null formula leaves the column without an operation, while an empty
                    // FriendlyExpression is still set as its operation.
                    if (formula != null) {
                        Util.setAttributeOperation(column, formula);
                    }
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
        }
        // Runs after the output element, so columns already created from the output XML, matched
        // by native id, are not copied again and, with false, not relinked.
        synchronizeOutput(inputDataSet, outputDataSet, false);
        return component;
    }

    /**
     * Orders features by the sort item position of the first source of their incoming feature map;
     * features with a sort item come first, and two without compare equal. Example: sources at
     * sort positions 2 and 1 order the second feature first. createJoiner uses this to line up
     * join keys.
     */
    protected static final Comparator<MIRFeature> BySortPosition = new Comparator<MIRFeature>() {

        @Override
        public int compare(MIRFeature t, MIRFeature t1) {
            MIRTransformationSortItem source = null;
            MIRTransformationSortItem destination = null;
            if (t.getDestinationOfFeatureMap() != null && t.getDestinationOfFeatureMap().getSourceFeatureCount() > 0) {
                source = ((MIRTransformationDataAttribute) t.getDestinationOfFeatureMap().getSourceFeatures().first()).getTransformationSortItem();
            }
            if (t1.getDestinationOfFeatureMap() != null && t1.getDestinationOfFeatureMap().getSourceFeatureCount() > 0) {
                destination = ((MIRTransformationDataAttribute) t1.getDestinationOfFeatureMap().getSourceFeatures().first()).getTransformationSortItem();
            }
            if (source != null) {
                if (destination != null) {
                    return Integer.compare(source.getPosition(), destination.getPosition());
                }
                return -1;
            }
            return destination != null ? 1 : 0;
        }
    };

    /**
     * The first input becomes left and the second right; further inputs are converted and
     * synchronized but not attached. Output columns are linked from whatever registered column
     * InputColumnID names. With NumKeyColumns above zero and both sides present, both inputs
     * become sources of the output's classifier map and the first NumKeyColumns features of each
     * side, in sort order, are paired into a JOIN CONDITION.
     */
    static MIRJoinTransformation createJoiner(MIRDiModel parent, Element componentElement, String componentType) {
        MIRJoinTransformation component = new MIRJoinTransformation();
        processTransformation(parent, component, componentElement);
        MIRTransformationDataSet leftDataSet = null, rightDataSet = null, outputDataSet;
        int joinCount = Util.getInt(Util.getPropertyValue(componentElement, "NumKeyColumns"));

        List<Element> inputs = Util.getChildElements(componentElement, "inputs", "input");
        if (inputs != null) {
            for (Element inputElement : inputs) {
                MIRTransformationDataSet inputDataSet = new MIRTransformationDataSet();
                Util.setNamesAndDescriptions(inputElement, inputDataSet);
                if (component.getLeftTransformationDataSet() == null) {
                    leftDataSet = inputDataSet;
                    component.addLeftTransformationDataSet(inputDataSet);
                } else {
                    if (component.getRightTransformationDataSet() == null) {
                        rightDataSet = inputDataSet;
                        component.addRightTransformationDataSet(inputDataSet);
                    }
                }
                processInputOutput(inputElement, inputDataSet);
                synchronizeInput(Util.getId(inputElement), inputDataSet);
            }

        }
        Element outputParent = Util.getChildElementsFirst(componentElement, "outputs", "output");
        outputDataSet = new MIRTransformationDataSet();
        component.addOutputTransformationDataSet(outputDataSet);
        if (outputParent != null) {
            Util.setNamesAndDescriptions(outputParent, outputDataSet);
            processInputOutput(outputParent, outputDataSet, new IColumnProcessor() {
                @Override
                public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                    // InputColumnID is looked up in the global registry, not in left or right, so
                    // it can name a column of either input.
                    String id = properties.get("InputColumnID");
                    id = Util.clipId(id);
                    MIRFeature feature = (MIRFeature) TransformationProcessor.componentElement.get(id);
                    if (feature != null) {
                        DesignTreeProcessor.linkAttributes(feature, column, null);
                    }
                }

                @Override
                public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                }
            });
        }
        if (joinCount > 0 && leftDataSet != null && rightDataSet != null) {
            String operation = "";

            if (!outputDataSet.getDestinationOfClassifierMap().containsSourceClassifier(leftDataSet)) {
                outputDataSet.getDestinationOfClassifierMap().addSourceClassifier(leftDataSet);
            }
            if (!outputDataSet.getDestinationOfClassifierMap().containsSourceClassifier(rightDataSet)) {
                outputDataSet.getDestinationOfClassifierMap().addSourceClassifier(rightDataSet);
            }
            ArrayList<MIRFeature> left = new ArrayList<MIRFeature>(leftDataSet.getFeatures());
            Collections.sort(left, BySortPosition);
            ArrayList<MIRFeature> right = new ArrayList<MIRFeature>(rightDataSet.getFeatures());
            Collections.sort(right, BySortPosition);
            // the join keys are paired by their sort position
            for(int i = 0; i < joinCount; i ++)
            {
                // Keys are paired by index after sorting: NumKeyColumns 2 with left Orders sorted
                // CustId, Date and right Customers sorted Id, Since gives [Orders].[CustId] =
                // [Customers].[Id] AND [Orders].[Date] = [Customers].[Since].
                MIRFeature source = left.get(i);
                MIRFeature destination = right.get(i);
                if(source != null && destination != null) {
                    if (!operation.isEmpty()) {
                        operation = operation + " AND ";
                    }
                    operation = operation + String.format("[%s].[%s] = [%s].[%s]", leftDataSet.getName(), source.getName(), rightDataSet.getName(), destination.getName());
                }
            }
            // The JOIN CONDITION is added to the output with the whole AND-joined text as its
            // operation.
            MIRCondition condition = new MIRCondition();
            condition.setName("JOIN CONDITION");
            outputDataSet.addFeature(condition);
            Util.setAttributeOperation(condition, operation);
        }
        return component;

    }

    /**
     * The output is converted first so each input column can link toward the output column
     * registered under its OutputColumnLineageID; every input naming the same output column is
     * linked to it. Inputs are then synchronized from upstream, and columns added that way are not
     * linked to the output here.
     */
    static MIRUnionTransformation createUnion(MIRDiModel parent, Element componentElement, String componentType) throws MIRException {

        MIRUnionTransformation component = new MIRUnionTransformation();
        processTransformation(parent, component, componentElement);
        MIRTransformationDataSet outputDataSet, inputDataSet;
        Element outputParent = Util.getChildElementsFirst(componentElement, "outputs", "output");
        outputDataSet = new MIRTransformationDataSet();
        component.addOutputTransformationDataSet(outputDataSet);
        if (outputParent != null) {
            Util.setNamesAndDescriptions(outputParent, outputDataSet);
            processInputOutput(outputParent, outputDataSet);
        }
        List<Element> inputs = Util.getChildElements(componentElement, "inputs", "input");
        if (inputs != null) {
            for (Element inputElement : inputs) {
                inputDataSet = new MIRTransformationDataSet();
                component.addInputTransformationDataSet(inputDataSet);
                Util.setNamesAndDescriptions(inputElement, inputDataSet);
                processInputOutput(inputElement, inputDataSet, new IColumnProcessor() {
                    @Override
                    public void processColumn(MIRTransformationDataAttribute column, HashMap<String, String> properties) {
                        // Links run from the input column to the output column, the reverse of
                        // most builders here.
                        String id = properties.get("OutputColumnLineageID");
                        id = Util.clipId(id);
                        MIRFeature feature = (MIRFeature) TransformationProcessor.componentElement.get(id);
                        if (feature != null) {
                            DesignTreeProcessor.linkAttributes(column, feature, null);
                        }
                    }

                    @Override
                    public void processExternalColumn(MIRConnectionDataAttribute column, HashMap<String, String> properties) {
                    }
                });
                synchronizeInput(Util.getId(inputElement), inputDataSet);
            }
        }
        return component;
    }

    /**
     * Adds a FILTER CONDITION to the output and links it from each input column referenced in the
     * expression, every link carrying the friendly operation text. References are # followed by
     * braces around an id or by digits; for example #12 > 0 && #{7} < 5 links the input columns
     * with native ids 12 and 7. Ids are looked up in the first input of the filtering
     * transformation that owns outputDataSet, so the output must already be attached.
     */
    static void createFilterCondition(String expression, String operation, MIRTransformationDataSet outputDataSet) {
        MIRCondition condition = new MIRCondition();
        condition.setName("FILTER CONDITION");
        outputDataSet.addFeature(condition);

        // lineage ids are referenced as #123 or #{...}
        int index = 0;
        while ((index = expression.indexOf("#", index)) != -1) {
            index++;
            StringBuilder lineage = new StringBuilder();
            // A braced id runs to the closing brace and may hold any characters; a bare id stops
            // at the first non-digit, so #15abc reads 15.
            if (expression.toCharArray()[index] == '{') {
                index++;
                while (expression.toCharArray()[index] != '}') {
                    lineage.append(expression.toCharArray()[index]);
                    index++;
                }
            } else {
                while (index < expression.length()) {
                    if (expression.toCharArray()[index] >= '0' && expression.toCharArray()[index] <= '9') {
                        lineage.append(expression.toCharArray()[index]);
                        index++;
                        continue;
                    }
                    break;
                }
            }
            // A # followed by neither a brace nor a digit yields an empty id and is skipped.
            if (lineage.length() > 0) {
                MIRFeature source = getByNativeId(((MIRFilteringTransformation) outputDataSet.getParent()).getInputTransformationDataSet(), lineage.toString());
                if (source != null) {
                    DesignTreeProcessor.linkAttributes(source, condition, null).setOperation(operation);
                }
            }
        }
    }

    /**
     * Inputs are converted and synchronized; each output, error outputs in the error slot, is
     * converted and copies columns from its synchronous input. Non-error outputs containing a
     * __$operation column get a FILTER CONDITION whose feature map carries a test on that column
     * chosen by OutputType.
     */
    static MIRFilteringTransformation createCDCSplitter(MIRDiModel parent, Element componentElement, String componentType) {
        MIRFilteringTransformation component = new MIRFilteringTransformation();
        processTransformation(parent, component, componentElement);
        List<Element> inputs = Util.getChildElements(componentElement, "inputs", "input");
        if (inputs != null) {
            for (Element inputElement : inputs) {
                MIRTransformationDataSet inputDataSet = new MIRTransformationDataSet();
                Util.setNamesAndDescriptions(inputElement, inputDataSet);
                component.addInputTransformationDataSet(inputDataSet);
                processInputOutput(inputElement, inputDataSet);
                synchronizeInput(Util.getId(inputElement), inputDataSet);
            }
        }
        List<Element> outputs = Util.getChildElements(componentElement, "outputs", "output");
        if (outputs != null) {
            for (Element outputElement : outputs) {
                boolean isErrorOut = outputElement.getAttribute("isErrorOut").equals("true");
                MIRTransformationDataSet outputDataSet = new MIRTransformationDataSet();
                if (isErrorOut) {
                    component.addErrorTransformationDataSet(outputDataSet);
                } else {
                    component.addOutputTransformationDataSet(outputDataSet);
                }
                Util.setNamesAndDescriptions(outputElement, outputDataSet);
                processInputOutput(outputElement, outputDataSet);
                synchronizeOutput(outputElement, outputDataSet);
                if (outputDataSet.getFeature("__$operation") != null) {
                    int oType = Util.getInt(Util.getPropertyValue(outputElement, "OutputType"));
                    String sCondition = "";
                    // OutputType 0 tests equality with 2, 2 tests equality with 1, 1 tests for
                    // values between 3 and 6 exclusive, and any other value tests for values above
                    // 5 or below 0.
                    switch (oType) {
                        case 1:
                            sCondition = String.format("[__$operation] < %s && [__$operation] > %s", "6", "3");
                            break;
                        case 0:
                            sCondition = String.format("[__$operation] = %s", "2");
                            break;
                        case 2:
                            sCondition = String.format("[__$operation] = %s", "1");
                            break;
                        default:
                            sCondition = String.format("[__$operation] > %s || [__$operation] < %s", "5", "0");
                            break;
                    }
                    // Error outputs are converted and synchronized but get no condition.
                    if (!isErrorOut) {
                        MIRCondition condition = new MIRCondition();
                        condition.setName("FILTER CONDITION");
                        outputDataSet.addFeature(condition);
                        MIRFeatureMap featureMap = new MIRFeatureMap();
                        featureMap.setOperation(sCondition);
                        featureMap.addDestinationFeature(condition);
                        outputDataSet.getDestinationOfClassifierMap().addFeatureMap(featureMap);
                    }
                }
            }
        }
        return component;
    }

    /**
     * Each output of a conditional split gets a FILTER CONDITION from its Expression, linked from
     * the referenced columns, with FriendlyExpression as operation. Expressions and friendly texts
     * accumulate in XML order as (a)||(b), and an output flagged IsDefaultOut without an
     * expression gets not([...]) of what has accumulated so far. Example: expressions [x] and [y]
     * before the default give it not([([x])||([y])]).
     */
    static MIRFilteringTransformation createFilter(MIRDiModel parent, Element componentElement, String componentType) {
        MIRFilteringTransformation component = new MIRFilteringTransformation();
        processTransformation(parent, component, componentElement);
        MIRTransformationDataSet inputDataSet, outputDataSet;
        StringBuilder defaultCondition = new StringBuilder("");
        StringBuilder defaultNativeCondition = new StringBuilder("");
        List<Element> inputs = Util.getChildElements(componentElement, "inputs", "input");
        if (inputs != null) {
            for (Element inputElement : inputs) {
                inputDataSet = new MIRTransformationDataSet();
                Util.setNamesAndDescriptions(inputElement, inputDataSet);
                component.addInputTransformationDataSet(inputDataSet);
                processInputOutput(inputElement, inputDataSet);
                synchronizeInput(Util.getId(inputElement), inputDataSet);
            }
        }
        List<Element> outputs = Util.getChildElements(componentElement, "outputs", "output");
        if (outputs != null) {
            for (Element outputElement : outputs) {
                outputDataSet = new MIRTransformationDataSet();
                component.addOutputTransformationDataSet(outputDataSet);
                Util.setNamesAndDescriptions(outputElement, outputDataSet);
                String operation = Util.getPropertyValue(outputElement, "FriendlyExpression");
                String expression = Util.getPropertyValue(outputElement, "Expression");
                boolean isDefaultOut = Util.getBooleanValue(Util.getPropertyValue(outputElement, "IsDefaultOut"));
                // Only outputs before the default one in XML order take part in its negation, so a
                // later output is not excluded from it.
                if (expression != null && !expression.isEmpty()) {
                    defaultNativeCondition.append(defaultNativeCondition.length() > 0 ? String.format("||([%s])", expression) : String.format("([%s])", expression));
                    createFilterCondition(expression, operation, outputDataSet);
                } else {
                    if (isDefaultOut) {
                        // the default output gets the negation of all previous conditions
                        createFilterCondition(String.format("not([%s])", defaultNativeCondition.toString()), String.format("not([%s])", defaultCondition.toString()), outputDataSet);
                    }
                }
                // Friendly texts are added whenever non-empty, even for outputs without an
                // Expression, so the native and friendly negations can list different terms.
                if (operation != null && !operation.isEmpty()) {
                    defaultCondition.append(defaultCondition.length() > 0 ? String.format("||([%s])", operation) : String.format("([%s])", operation));
                }
                processInputOutput(outputElement, outputDataSet);
                synchronizeOutput(outputElement, outputDataSet);
            }
        }
        return component;
    }

    /**
     * Type names accepted from the contactInfo text when the class id is not in
     * componentClassIDMap; matching is exact and case-sensitive. Being listed here does not mean a
     * dedicated builder exists: types without a case in createTransformation fall to
     * createGeneric.
     */
    static boolean isSupportedType(String name) {
        switch (name) {
            case "Oracle Source":
            case "OLE DB Source":
            case "OLE DB Destination":
            case "ODBC Source":
            case "ODBC Destination":
            case "Flat File Destination":
            case "Flat File Source":
            case "Raw File Source":
            case "Raw File Destination":
            case "Excel Source":
            case "Excel Destination":
            case "ADO NET Source":
            case "ADO NET Destination":
            case "XML Source":
            case "CDC Source":
            case "Upsert Destination":
            case "Flexible File Destination":
            case "Data Mining Model Training":
            case "Dimension Processing":
            case "Partition Processing":
            case "Recordset Destination":
            case "SQL Server Destination":
            case "DataReader Destination":
            case "SQL Server Compact Destination":
            case "Data Streaming Destination":

            case "Lookup":
            case "Sort":
            case "Derived Column":
            case "Merge Join":
            case "Aggregate":
            case "Filter":
            case "Conditional Split":
            case "Data Conversion":
            case "Character Map":
            case "Pivot":
            case "Unpivot":
            case "Term Lookup":
            case "Term Extraction":
            case "Fuzzy Grouping":
            case "Fuzzy Lookup":
            case "Union All":
            case "Merge":
            case "Script":
            case "OLE DB Command":
            case "Row Count":
            case "Slowly Changing Dimension":
            case "Cache Transform":
            case "CDC Splitter":
            case "Data MIning Query":
            case "DQS Cleansing":
            case "Import Column":
            case "Percentage Sampling":
            case "Balanced Data Distributor":
            case "Audit":
            case "Copy Column":
            case "Export Column":
            case "Multicast":
            case "Row Sampling":
                return true;
        }
        return false;
    }

    /**
     * Maps a class id, after removeVersionPostfix, to the type name createTransformation switches
     * on; several ids map to the same type. Built with double-brace initialization, which makes an
     * anonymous HashMap subclass.
     */
    static HashMap<String, String> componentClassIDMap = new HashMap<String, String>() {{
        put("Microsoft.Aggregate", "Aggregate");
        put("Microsoft.Lineage", "Audit");
        put("Microsoft.BDD", "Balanced Data Distributor");
        put("Microsoft.Cache", "Cache Transform");
        put("Microsoft.CharacterMap", "Character Map");
        put("Microsoft.ConditionalSplit", "Conditional Split");
        put("DTSTransform.ConditionalSplit", "Conditional Split");
        put("Microsoft.CopyMap", "Copy Column");
        put("Microsoft.DataConvert", "Data Conversion");
        put("DTSTransform.DataConvert", "Data Conversion");
        put("Microsoft.DerivedColumn", "Derived Column");
        put("DTSTransform.DerivedColumn", "Derived Column");
        put("Microsoft.ExcelSource", "Excel Source");
        put("DTSAdapter.ExcelSource", "Excel Source");
        put("Microsoft.Extractor", "Export Column");
        put("Microsoft.FlatFileSource", "Flat File Source");
        put("DTSAdapter.FlatFileSource", "Flat File Source");
        put("Microsoft.FlatFileDestination", "Flat File Destination");
        put("Microsoft.FuzzyGrouping", "Fuzzy Grouping");
        put("Microsoft.FuzzyLookup", "Fuzzy Lookup");
        put("Microsoft.Inserter", "Import Column");
        put("Microsoft.Lookup", "Lookup");
        put("Microsoft.Merge", "Merge");
        put("Microsoft.MergeJoin", "Merge Join");
        put("DTSTransform.MergeJoin", "Merge Join");
        put("Microsoft.Multicast", "Multicast");
        put("Attunity.SSISOraSrc", "ODBC Source");
        put("Attunity.SSISODBCSrc", "ODBC Source");
        put("Attunity.SSISODBCDst", "ODBC Destination");
        put("Microsoft.OLEDBCommand", "OLE DB Command");
        put("Microsoft.OLEDBSource", "OLE DB Source");
        put("DTSAdapter.OLEDBSource", "OLE DB Source");
        put("Microsoft.OLEDBDestination", "OLE DB Destination");
        put("DTSAdapter.OLEDBDestination", "OLE DB Destination");
        put("Microsoft.PctSampling", "Percentage Sampling");
        put("Microsoft.Pivot", "Pivot");
        put("Microsoft.RawSource", "Raw File Source");
        put("Microsoft.RawDestination", "Raw File Destination");
        put("Microsoft.RowCount", "Row Count");
        put("Microsoft.RowSampling", "Row Sampling");
        put("Microsoft.SCD", "Slowly Changing Dimension");
        put("Microsoft.Sort", "Sort");
        put("DTSTransform.Sort", "Sort");
        put("Microsoft.TermExtraction", "Term Extraction");
        put("Microsoft.TermLookup", "Term Lookup");
        put("Microsoft.UnionAll", "Union All");
        put("DTSTransform.UnionAll", "Union All");
        put("Microsoft.UnPivot", "Unpivot");
        put("Microsoft.ExcelDestination", "Excel Destination");
        put("Microsoft.RecordsetDestination", "Recordset Destination");
        put("Microsoft.SQLServerDestination", "SQL Server Destination");
        put("Microsoft.PXPipelineProcessPartition", "Partition Processing");
        put("Microsoft.PXPipelineDMQuery", "Data MIning Query");
        put("Microsoft.PXPipelineProcessDM", "Data Mining Model Training");
        put("Microsoft.PXPipelineProcessDimension", "Dimension Processing");
    }};

    /**
     * Entry point per component element. An id already registered returns the existing element, so
     * each component is built once even when reached both directly and as another's upstream.
     * Otherwise the components wired to its inputs are built first, so synchronizeInput finds
     * their data sets; then the type name is resolved and dispatched. The result gets a space-free
     * native type and is registered under the component id.
     */
    public MIRElement createTransformation(MIRDiDesignContent designContent, MIRDiModel parent, Element componentElement) throws MIRException {
        String sType = componentElement.getAttribute("componentClassID");
        sType = removeVersionPostfix(sType);
        MIRElement component = null;
        String nativeId = Util.getId(componentElement);
        if (TransformationProcessor.componentElement.containsKey(nativeId)) {
            return TransformationProcessor.componentElement.get(nativeId);
        }
        // create the upstream components connected to the inputs first
        List<Element> inputs = Util.getChildElements(componentElement, "inputs", "input");
        // Each input's upstream output id comes from searching componentPath by value; sibling
        // components with the same tag are scanned for an outputs block containing that id, and
        // the owning component is built first. Inputs without a path are skipped.
        for (Element input : inputs) {
            String inputId = Util.getId(input);
            String outputId = Util.getKeyByValue(componentPath, inputId);
            if (outputId != null) {
                for (Element sibling : Util.getElements((Element) componentElement.getParentNode(), componentElement.getTagName())) {
                    Element outputs = Util.getElementsFirst(sibling, "outputs");
                    Element outPut = outputs == null ? null : Util.findElementById(outputs, outputId);
                    if (outPut != null) {
                        Element transform = Util.getParentElement(outPut, "component");
                        createTransformation(designContent, parent, transform);
                        break;
                    }
                }
            }
        }
        
        // The fallback type is the first ;-separated field of contactInfo without " Component", so
        // OLE DB Source Component;Extracts data gives OLE DB Source.
        String contactInfo = componentElement.getAttribute("contactInfo");
        String [] infos = contactInfo.split(";");
        String contactType = (contactInfo.length() > 0 && infos.length > 0) ? infos[0].replace(" Component",  "") : "";
        // Resolution order: the class-id map, then a supported contactInfo type, then substring
        // tests against the literal lists below, then ODBC id fragments, and finally logging with
        // the contactInfo type if any. The literal tests use String.contains, so they match when
        // sType occurs anywhere in the literal.
        if(componentClassIDMap.containsKey(sType))
            sType = componentClassIDMap.get(sType);
        else if(isSupportedType(contactType))
            sType = contactType;
        else if("{4B28FC70-0618-449E-81E7-C5B9E77D308D}{E2568105-9550-4F71-A638-B7FE42E66930}{51DC0B24-7421-45C3-B4AB-9481A683D91D}{480C7D5A-CE63-405C-B338-3C7F26560EE3}Microsoft.RawSource".contains(sType))
            sType = "Raw File Source";
        else if("{F84A449B-F8ED-483A-BD9F-9337E8CAD27E}{E2568105-9550-4F71-A638-B7FE42E66933}{485E7329-8754-42B4-AA5B-29C5DA09CAD5}{04762BB6-892F-4EE6-AD46-9CEB0A7EC7A2}Microsoft.RawDestination".contains(sType))
            sType = "Raw File Destination";
        else if("{BF01D463-7089-41EE-8F05-0A6DC17CE633}{2E42D45B-F83C-400F-8D77-61DDE6A7DF29}{874F7595-FB5F-40FF-96AF-FBFF8250E3EF}Microsoft.ManagedComponentHostDTS.ManagedComponentWrapper".contains(sType)) {
            // Wrapped components are told apart by their UserComponentTypeName, tested by
            // substring in order; the first match wins and no match leaves Custom, which
            // createGeneric handles.
            sType = "Custom";
            String uType = Util.getPropertyValue(componentElement, "UserComponentTypeName");
            if (uType.contains("ADONETSrc")) 
                sType = "ADO NET Source";
            else 
            if(uType.contains("Attunity.CdcSplitterComponent"))
                sType = "CDC Splitter";
            else 
            if(uType.contains("XmlSrc"))
                sType = "XML Source";
            else
            if(uType.contains("XmlSourceAdapter"))
                sType = "XmlSourceAdapter";
            else
            if(uType.contains("Attunity.CdcSourceComponent"))
                sType = "CDC Source";
            else 
            if(uType.contains("Microsoft.DataStreamingDestinationAdapter"))
                sType = "Data Streaming Destination";
            else
            if(uType.contains("DataReaderSourceAdapter"))
                sType = "ADO NET Source";
            else
            if(uType.contains("ScriptComponentHost"))
                sType = "Script";
            else 
            if(uType.contains("DataReaderDest"))
                sType = "DataReader Destination";
            else 
            if(uType.contains("SqlCEDest"))
                sType = "SQL Server Compact Destination";
            else 
            if(uType.contains("ADONETDest"))
                sType = "ADO NET Destination";
            else 
            if(uType.contains("UpsertDestination"))
                sType = "Upsert Destination";
            else 
            if(uType.contains("ExtFileDest"))
                sType = "Flexible File Destination";
        } else
            if("{926AEDF2-887B-4935-A02C-3F33DC797D2E}{4CC3A325-9885-48B4-B451-147C2D523646}{ACCC729A-823D-49A7-B16D-F1999AEB1D4C}Microsoft.TermLookup".contains(sType))
            sType = "Term Lookup";
        else 
        if("{23BE9BA6-240C-4525-8E7D-4E5AE16010A6}{119D450D-E2A3-4DB0-A7BC-ACDE2536673E}{056F53D1-8081-4D07-8134-1D4DAC244BB2}Microsoft.TermExtraction".contains(sType))
            sType = "Term Extraction";
        else 
        if("Microsoft.OLEDBSource".equals(sType))
            sType = "OLE DB Source";
        else
        if(sType.contains("SSISODBCDst"))
            sType = "ODBC Destination";
        else
        if(sType.contains("SSISODBCSrc"))
            sType = "ODBC Source";
        else {
                // The unresolved class id and contactInfo type are both logged; a non-empty
                // contactInfo type then replaces the class id as the type name.
                MBC_SSISDX.ERROR_MSG.log(new Object[]{String.format("Unsupported transformation '%s' '%s'.", sType, contactType)});
            if(!contactType.isEmpty())
                sType = contactType;
        }
        
        // The cases must match the names produced above exactly; any other name, including Custom,
        // leaves component null.
        switch (sType) {
            case "Derived Column":
            case "Character Map":
            case "Data Conversion":
                component = createExpression(parent, componentElement, sType);
                break;
            case "Term Lookup":
            case "Fuzzy Lookup":
            case "Lookup":
                component = createLookup(parent, componentElement, sType);
                break;
            case "Term Extraction":
                component = createTermExtraction(parent, componentElement, sType);
                break;
            case "OLE DB Destination":
            case "Excel Destination":
            case "Data Mining Model Training":
            case "Dimension Processing":
            case "Partition Processing":
            case "Raw File Destination":
            case "Recordset Destination":
            case "ODBC Destination":
            case "SQL Server Destination":
            case "DataReader Destination":
            case "SQL Server Compact Destination":
            case "ADO NET Destination":
            case "Upsert Destination":
            case "Flexible File Destination":
            case "Flat File Destination":
                component = createWriter(parent, componentElement, sType);
                break;
            case "OLE DB Source":
            case "Excel Source":
            case "Raw File Source":
            case "ODBC Source":
            case "ADO NET Source":
            case "XML Source":
            case "CDC Source":
            case "Oracle Source":
            case "Flat File Source":
                component = createReader(parent, componentElement, sType);
                break;
            case "Sort":
                component = createSorter(parent, componentElement, sType);
                break;
            case "Merge Join":
                component = createJoiner(parent, componentElement, sType);
                break;
            case "Conditional Split":
                component = createFilter(parent, componentElement, sType);
                break;
            case "Aggregate":
                component = createAggregator(parent, componentElement, sType);
                break;
            case "Pivot":
                component = createPivot(parent, componentElement, sType);
                break;
            case "Unpivot":
                component = createUnpivot(parent, componentElement, sType);
                break;
            case "Merge":
            case "Union All":
                component = createUnion(parent, componentElement, sType);
                break;
            case "Script":
                Element outputs = Util.getElementsFirst(componentElement, "outputs");
                // Script components are split by shape: inputs and outputs give a script
                // transformation, inputs only a writer, outputs only a script reader; with
                // neither, component stays null.
                if (inputs.size() > 0) {
                    if (outputs != null) {
                        component = createScript(parent, componentElement, sType);
                    } else {
                        component = createWriter(parent, componentElement, sType);
                    }
                } else if (outputs != null) {
                    component = createScriptReader(parent, componentElement, sType);
                }
                break;
            case "CDC Splitter":
                component = createCDCSplitter(parent, componentElement, sType);
                break;
            case "Cache Transform":
                component = createCache(parent, componentElement, sType);
                break;
            case "OLE DB Command":
                component = createOLEDbCommand(parent, componentElement, sType);
                break;
            case "Slowly Changing Dimension":
                component = createSlowlyChangingDimension(parent, componentElement, sType);
                break;
            case "XmlSourceAdapter":
                component = createXMLSource(parent, componentElement);
                break;
        }

        // A null component, from an unmatched type or a shapeless script, is built as a generic
        // transformation.
        if (component == null) {
            component = createGeneric(parent, componentElement, sType);
        }
        if (component != null) {
            // All whitespace is removed for the native type, so Union All becomes UnionAll.
            component.setNativeType(sType.replaceAll("\\s+", ""));
            TransformationProcessor.componentElement.put(nativeId, component);
        }
        return component;
    }

    /**
     * Records a path from startId to endId; a startId may appear once, and a repeat throws
     * MIRException. Components built before their paths are recorded see no upstream connection
     * and no wired outputs.
     */
    static void createPath(MIRDiModel parent, Element pathElement) throws MIRException {
        String sourceNativeId = pathElement.getAttribute("startId");
        String destinationNativeId = pathElement.getAttribute("endId");
        if (componentPath.containsKey(sourceNativeId)) {
            throw new MIRException("Duplicate startId");
        }
        componentPath.put(sourceNativeId, destinationNativeId);
    }

    /**
     * Each setting is turned into text by its Util converter before being added as an optional
     * user-defined property; the no-match behavior comes from the primary output's
     * errorRowDisposition.
     */
    private static void createLookupOptionalUDP(MIRElement component, int connectMode, int lookupType, Element primaryElement) {
        Util.createUdpOptional(component, "ConnectionType", Util.convertLookupConnectionTypeToText(connectMode));
        Util.createUdpOptional(component, "CacheType", Util.convertLookupCacheTypeToText(lookupType));
        Util.createUdpOptional(component, "NoMatchBehavior", Util.convertLookupNoMatchBehaviorToText(primaryElement.getAttribute("errorRowDisposition")));
    }

    /**
     * Resolves the component's connection through Util.getConnectionModelFirst, passing the
     * enclosing Package's name and the model's name along with the configuration manager and
     * context.
     */
    private Connection createConnection(MIRModel diModel, Element transformation) throws MIRException {
        String packageName = Util.getParentContent("Package", diModel.getContent()).getName();
        String diModelName = diModel.getName();
        return Util.getConnectionModelFirst(transformation, configurationManager, packageName, diModelName, parentContext);
    }
    /**
     * Drops a last dot and the digits after it: Pkg.Sort.3 becomes Pkg.Sort, while Pkg.Sort and
     * names without a dot come back unchanged. A trailing dot with nothing after it also counts,
     * so Name. becomes Name.
     */
    private String removeVersionPostfix(String s) {
        int position = s.lastIndexOf('.');
        if (position < 0)
            return s;
        for(int i = position + 1; i < s.length(); i ++)
            if(!Character.isDigit(s.charAt(i)))
                 return s;
        return s.substring(0, position);
    }
    }
