/*
 * Helper routines for an import that reads package XML into a metadata model. DOM lookups find
 * direct child elements and property values by name or attribute, and their results feed builders
 * that create typed data attributes, store connections, store models and folders. Data types are
 * resolved through a data type converter keyed on a database type, with fallback to a default.
 * Connections are looked up in the importer's shared connection map, and then their expressions
 * are evaluated and cached in a static map that persists until clearEvaluatedConnections is
 * called. saveAndDeleteModel finishes a model by clearing native ids and comments, saving it
 * through the importer's manager and deleting it from memory.
 */
package MITI.bridges.MicrosoftSqlServerIs.Import;

import MITI.MIRException;
import MITI.bridges.bridgelib.MIRUdpLib;
import MITI.bridges.bridgelib.SAXErrorHandler;
import MITI.bridges.datatypelib.MIRDataStoreVersion;
import MITI.bridges.datatypelib.MIRDataTypeConverter;
import MITI.bridges.datatypelib.MIRDataTypeLib;
import MITI.bridges.profiles.ProfileIds;
import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;
import MITI.messages.MIRModelBridge.BLIB;
import MITI.sdk.MIRBaseType;
import MITI.sdk.MIRBaseTypeList;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRConnectionDataAttribute;
import MITI.sdk.MIRConnectionPackage;
import MITI.sdk.MIRContent;
import MITI.sdk.MIRDerivedType;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRDirectoryStructureModel;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRFlatFileDescriptor;
import MITI.sdk.MIRFolder;
import MITI.sdk.MIRFolderContent;
import MITI.sdk.MIRMetadataOrigin;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRParameterContext;
import MITI.sdk.MIRParameterDefinition;
import MITI.sdk.MIRPropertyValue;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRStoreContent;
import MITI.sdk.MIRStoreModel;
import MITI.sdk.MIRSystemPackage;
import MITI.sdk.MIRTransformation;
import MITI.sdk.MIRTransformationDataAttribute;
import MITI.sdk.MIRTransformationSortItem;
import MITI.sdk.MIRType;
import MITI.sdk.MIR_Object;
import MITI.util.XmlUtil;
import MITI.util.log.MIRLogger;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Util {

	static HashMap<String,Element> hash = null;
	
	static HashMap<String,List<Element>>hashRepository = new HashMap<>();
	
	/**
	 * Cache of evaluated connections keyed by package name plus connection id plus its second id,
	 * with any invalid suffix removed. It is filled by evaluateConnectionExpressions and emptied
	 * only by clearEvaluatedConnections, so entries outlive a single call.
	 */
	private static Map<String, Connection> evaluatedConnections = new HashMap<>();
	
	public static boolean getBooleanValue(String value){
		// Case-insensitive YES or TRUE, or an exact "1", count as true; any other text, including
		// "" and "0", gives false, and a null value throws.
		if ((value.equalsIgnoreCase("YES")|value.equals("1")) || value.equalsIgnoreCase("TRUE"))
			return true;
		return false;
	}
	
	public static MIRFlatFileDescriptor createFlatFileMetadata(org.w3c.dom.Element component) {
		return null;
	}

	public static void setUniqueName(MIRObject elem, String proposedName) {
		try {
			// If setName throws for any reason, setUniqueName is called with an underscore
			// separator instead, so callers never see the naming failure.
			elem.setName(proposedName);
		} catch(Exception e) {
			elem.setUniqueName(proposedName, '_');
		}
	}
	
	public static String getName(Element obj){
		String name;
		// Name precedence is the ObjectName property (a property child or a prefixed attribute),
		// then the name attribute, then cachedName; the result may still be empty.
		name = getSSISPropertyValue(obj,"ObjectName");
		if(name.isEmpty())
			name = obj.getAttribute("name");
		if(name.isEmpty())
			name = obj.getAttribute("cachedName");
		return name;
	}
	
	public static void setNamesAndDescriptions(Element obj, MIRElement mirElement){
		String name = getName(obj);
		String description = getSSISPropertyValue(obj,"Description");
		// An empty description from the property lookup falls back to the plain description
		// attribute.
		if (description.isEmpty())
			description = obj.getAttribute("description");
		setUniqueName(mirElement, name);
		// An empty description is not written, so any description already on the element is kept.
		if(! description.isEmpty())
			mirElement.setDescription(description);		
	} 
	
	/**
	 * Returns the one base type named "undefined" for the model. The first call creates and
	 * registers it, and later calls find it through getType, so repeated calls add no duplicates.
	 */
	public static MIRType getUndefinedBaseType(MIRModel rootModel) {
		final String	base_type_name = "undefined";

		// see if it already exists
		MIRType typeUndefined = rootModel.getType(base_type_name);
		if( typeUndefined != null ) {
			return typeUndefined;
		}
		
		// create the base undefined type.
		MIRBaseType baseTypeUndefined = new MIRBaseType();
		baseTypeUndefined.setName(base_type_name);
		baseTypeUndefined.setDataType(base_type_name);
		rootModel.addType(baseTypeUndefined);		
		return baseTypeUndefined;
	}
	
	/**
	 * Maps a native type, length and scale to a derived type added to rootModel. The converter is
	 * built for the database type at version 1.0.0, and the result is linked to a base type chosen
	 * by its logical data type name. If no converter can be built even for the default database
	 * type, the result is null, so callers must allow for null.
	 */
	public static MIRDerivedType getType(MIRModel rootModel,String dbType,String type,int length,int scale){
		String typeName = type;
		MIRDerivedType dataType;
		MIRDataTypeConverter converter = null;
		MIRDerivedType derivedType = null;
		// An empty database type means the default database string, which is also used as the
		// fallback below.
		if(dbType.isEmpty())
			dbType = "MICROSOFT SQL SERVER";
		// Upper-casing lets callers pass the database name in any case; for example, "oracle"
		// becomes "ORACLE" before the version lookup.
		dbType = dbType.toUpperCase();
		MIRDataStoreVersion dataStoreVersion = new MIRDataStoreVersion(dbType, 1, 0, 0);
		try {
			converter = new MIRDataTypeConverter(dataStoreVersion, "MICROSOFT SSIS");
		} catch (MIRException dse) {
			// An unknown database type is logged at debug level and retried once with the default;
			// null is returned only when that retry also fails.
			BLIB.DBG_DEBUG.log(new Object[] { dse.getMessage() });
			dbType = "MICROSOFT SQL SERVER";
			dataStoreVersion = new MIRDataStoreVersion(dbType, 1, 0, 0);
			try {
				converter = new MIRDataTypeConverter(dataStoreVersion, "MICROSOFT SSIS");
			} catch (MIRException e) {
				return null;
			}
		}
		// The same string is passed as both the type and the type name.
		dataType = converter.getImportType(type, length, scale, typeName);
		assert(dataType != null);
		rootModel.addType(dataType);
		derivedType = dataType;
		// Each call adds a new derived type to the model. Linking it to the base type for its
		// logical name lets later factorizing group equal types.
		derivedType.addDerivedFromConcreteType(MITI.bridges.bridgelib.MIRTypeLib.getBaseType(rootModel, MIRBaseTypeList.getLogicalName(derivedType.getDataType())));
		return derivedType;
	}
	
	public static MIRTransformationDataAttribute createTransformationDataAtribute(MIRModel rootModel, Element component) {
		// Defaults: extraUdp "" (which getType treats as the default database type), sort position
		// 0 (read from the component) and ascending order.
		return createTransformationDataAtribute(rootModel,component,"");
	}

	public static MIRTransformationDataAttribute createTransformationDataAtribute(MIRModel rootModel,Element component,String extraUdp) {
		return createTransformationDataAtribute(rootModel,component,extraUdp,0,true);
	}
	
	/**
	 * Records the operation on the feature map whose destination is tda, reusing that map if it
	 * exists. Otherwise it makes sure the attribute's classifier has a classifier map, then adds a
	 * new feature map carrying the operation with tda as its destination. It returns the feature
	 * map it updated or created.
	 */
	public static MIRFeatureMap setAttributeOperation(MIRFeature tda,String operation){
		MIRClassifier classifier = tda.getClassifier();
		MIRFeatureMap featureMap = tda.getDestinationOfFeatureMap();
		if(featureMap != null){
			featureMap.setOperation(operation);
			return featureMap;
		}
		MIRClassifierMap classifierMap = classifier.getDestinationOfClassifierMap();
		if(classifierMap == null){
			classifierMap = new MIRClassifierMap();
			classifierMap.addDestinationClassifier(classifier);
			MIRObject parent = classifier.getParent();
			// The container that receives a new classifier map depends on the parent's type code:
			// one code is cast to MIRTransformation, another to MIRDiModel, and for any other
			// parent the map is linked only to the classifier.
			if(parent.isInstanceOf((short) 79)){
				((MIRTransformation)parent).addClassifierMap(classifierMap);
			}
			else if(parent.isInstanceOf((short) 258)){
				((MIRDiModel)parent).addClassifierMap(classifierMap);
			}
		}
		featureMap =new MIRFeatureMap();
		featureMap.setOperation(operation);
		featureMap.addDestinationFeature(tda);
		classifierMap.addFeatureMap(featureMap);
		return featureMap;
	}

	/**
	 * Builds a new transformation data attribute with the source's name, position, description,
	 * native id and type. No parent, sort item or feature map is set on the copy.
	 */
	public static MIRTransformationDataAttribute copyDataAtribute(MIRFeature attr){
		MIRTransformationDataAttribute result = new MIRTransformationDataAttribute();
			result.setName(attr.getName());
			result.setPosition(attr.getPosition());
			result.setDescription(attr.getDescription());
			result.setNativeId(attr.getNativeId());
			if(attr.getType() != null)
				result.addType(attr.getType());
		return result;
	}
	
	/**
	 * Reads the type from dataType, else cachedDataType, and the length from length, else
	 * cachedLength, plus the scale. extraUdp is passed as the database type. Returns null when no
	 * type name is present; a non-numeric length or scale throws from getInt.
	 */
	public static MIRDerivedType createDerivedType(Element component,MIRModel rootModel,String extraUdp){
		String typeName = component.getAttribute("dataType");
		if(typeName.isEmpty())
			typeName = component.getAttribute("cachedDataType");
		String size = component.getAttribute("length");
		if(size.isEmpty())
			size = component.getAttribute("cachedLength");
		int sizeInt =getInt( size);
		int scaleInt=getInt( component.getAttribute("scale"));
		if(!typeName.isEmpty())
			return getType(rootModel,extraUdp, typeName,sizeInt, scaleInt);
		return null;
	}
	
	/**
	 * Builds an attribute from a column element, with an optional sort item. When sortPosition is
	 * 0, the position comes from the sortKeyPosition attribute, and a negative value means
	 * descending. For example, "-2" gives position 2 with ascending false. A non-zero sortPosition
	 * is used as given, together with the caller's ascending flag.
	 */
	public static MIRTransformationDataAttribute createTransformationDataAtribute(MIRModel rootModel,Element component,String extraUdp,int sortPosition,boolean ascending){
		int sortPositionInt;
		MIRDerivedType derivedType;
		String name = component.getAttribute("name");
		String description = component.getAttribute("description");
		String nativeId = component.getAttribute("lineageId");

		if(sortPosition == 0){
			sortPositionInt = getInt(component.getAttribute("sortKeyPosition"));
			if(sortPositionInt < 0){
				sortPositionInt = Math.abs(sortPositionInt);
				ascending=false;
			}
		} else
			sortPositionInt = sortPosition;
		MIRTransformationDataAttribute attr =new MIRTransformationDataAttribute();
			// A unique name is used because sibling columns can share a name; see setUniqueName.
			setUniqueName(attr,name);
			attr.setDescription(description);
			attr.setNativeId(nativeId);
			// A null rootModel skips type creation, so the attribute has no type.
			if(rootModel != null){
				derivedType = createDerivedType(component,rootModel,extraUdp);
				if(derivedType != null)
					attr.addType(derivedType);
			}
		
		// A sort item is created only for a non-zero position. It is attached only through
		// addTransformationDataAttribute, and no reference to it is kept here.
		if(sortPositionInt !=  0){
			MIRTransformationSortItem tsi = new MIRTransformationSortItem();
				tsi.setPosition(sortPositionInt );
				tsi.setAscending(ascending);
				tsi.addTransformationDataAttribute(attr);
		}
		return attr;
	}
	
	/**
	 * Like the transformation attribute builder, but the name falls back to cachedName, the native
	 * id comes from getId (refId, else id), the plain name is set without uniqueness handling, and
	 * no sort item is made.
	 */
	public static MIRConnectionDataAttribute createConnectionDataAtribute(MIRModel rootModel,Element component,String extraUdp){
		MIRDerivedType derivedType;
		String name = component.getAttribute("name");
		if(name.isEmpty())
			name = component.getAttribute("cachedName");
		String description = component.getAttribute("description");
		String nativeId = getId(component);
		String type = component.getAttribute("dataType");
		if(type.isEmpty())
			type = component.getAttribute("cachedDataType");
		String size = component.getAttribute("length");
		if(size.isEmpty())
			size = component.getAttribute("cachedLength");

		int sizeInt =getInt(size);	
		int scaleInt=getInt(component.getAttribute("scale"));
		MIRConnectionDataAttribute sstAttribute =new MIRConnectionDataAttribute();
			sstAttribute.setName(name);
			sstAttribute.setDescription(description);
			sstAttribute.setNativeId(nativeId);
			// getType is called even when the type string is empty, and its result is added as is.
			derivedType = getType(rootModel,extraUdp,type,sizeInt,scaleInt);
			sstAttribute.addType(derivedType);
		
		return sstAttribute;
	}
	
	
	/**
	 * Traversal that visits every object, since traverse always returns true, and clears the
	 * comment on each object of one type code, cast to MIRTransformationDataAttribute.
	 * saveAndDeleteModel runs it before saving.
	 */
	static class ResetComment implements MIR_Object.MIRTraversalOperation {
		public boolean traverse(MIRObject obj) throws MIRException {
			return true;
		}
		public void pre_process(MIRObject obj, boolean top_level) {
			if(obj.isInstanceOf((short) 255))
	    		((MIRTransformationDataAttribute)obj).setComment("");    			
		}
		public void post_process(MIRObject obj) {
		}
	}
	
	/**
	 * Chooses a profile id by testing the model's native type in a fixed order, and the first test
	 * that matches wins. A native type containing both "ExecuteSQLTask" and "ScriptTask" gets the
	 * SQL task profile because that test comes first. Only "ControlFlow" needs an exact match;
	 * anything unmatched gets the connection profile.
	 */
	static int getModelProfileId(MIRModel pkg){
		String nativeType = pkg.getNativeType();
		if( nativeType.contains("DataFlowTask")  || nativeType.contains("FileSystemTask") )
			return ProfileIds.MICROSOFT_SQL_SERVER_IS__DATA_FLOW_TASK;
		if( nativeType.contains("ExecuteSQLTask")  )
			return ProfileIds.MICROSOFT_SQL_SERVER_IS__EXECUTE_SQL_TASK;
		if( nativeType.contains("BulkInsertTask")  )
			return ProfileIds.MICROSOFT_SQL_SERVER_IS__BULK_INSERT_TASK;
		if( nativeType.equals("ControlFlow")  )
			return ProfileIds.MICROSOFT_SQL_SERVER_IS__CONTROL_FLOW;
		if( nativeType.contains("ScriptTask")  )
			return ProfileIds.MICROSOFT_SQL_SERVER_IS__SCRIPT_TASK;
		if( nativeType.contains("ExecuteProcess")  )
			return ProfileIds.MICROSOFT_SQL_SERVER_IS__EXECUTE_PROCESS_TASK;
		if( nativeType.contains("SendMailTask")  )
			return ProfileIds.MICROSOFT_SQL_SERVER_IS__SEND_MAIL_TASK;
		return ProfileIds.MICROSOFT_SQL_SERVER_IS__CONNECTION;
	}
	
	static void saveAndDeleteModel(MIRModel model) throws MIRException{
		// The model must still have a parent, because its content is read here and saved after the
		// model is changed.
		assert(model.getParent() != null);
		MIRContent content = model.getContent();
		// A metadata origin, a profile id and type factorization are added only to models that
		// have no origin yet; models that already have one keep it unchanged.
		if(model.getMetadataOrigin() == null){
			MIRMetadataOrigin metadata = MicrosoftSqlServerIsImport.bridgeInstance.generateMetadataOrigin();
			model.addMetadataOrigin(metadata);
			metadata.setFormatName("XML");
			metadata.setEncoding(BLIB.BP_ENCODING_ENUM_UTF_8.getId());
			metadata.setProfileId(getModelProfileId(model));
			MITI.bridges.bridgelib.MIRTypeLib.factorizeTypes(model);
		}

		// Clears native ids on every object of two type codes, cast to MIRElement and
		// MIRStoreModel, so the saved output carries no native ids.
		class ResetNativeIds implements MIR_Object.MIRTraversalOperation {
			public boolean traverse(MIRObject obj) throws MIRException {
				return true;
			}
			public void pre_process(MIRObject obj, boolean top_level) {
				if(obj.isInstanceOf((short) 0))
		    		((MIRElement)obj).setNativeId("");    
				if(obj.isInstanceOf((short) 2))
		    		((MIRStoreModel)obj).setNativeId("");    			
			}
			public void post_process(MIRObject obj) {
			}
		}
		// Both traversals must run before saving, or the saved file would still hold native ids
		// and comments.
		model.depthTraversal(new ResetNativeIds());
		model.depthTraversal(new Util.ResetComment());
        //save model and delete model
		if(content.getParent().isInstanceOf((short) 286)){
        	MicrosoftSqlServerIsImport.xmiManager.savePartialModel(content);	
		} else {
			MicrosoftSqlServerIsImport.xmiManager.saveModel(content);			
		}
		// The model is deleted after saving, so callers must not use it after this call.
		model.delete();
	}

	/**
	 * Returns the child folder with the given name, creating and attaching a new one with the
	 * native type if needed. The parent must be a folder or a directory structure model (the two
	 * type codes tested); any other parent throws InvalidParameterException.
	 */
	static MIRFolder getDirectoryFolder(MIRElement parent,String name,String nativeType){
		MIRFolderContent content=null;
		if(parent.isInstanceOf((short) 157))
			content = ((MIRFolder)parent).getFolderContent(name);
		else if(parent.isInstanceOf((short) 286))
			content = ((MIRDirectoryStructureModel)parent).getFolderContent(name);
		else
			throw new InvalidParameterException();
		// A folder is reused only when the existing content with that name is itself a folder; an
		// existing folder keeps its own native type.
		if (content != null && content.isInstanceOf((short) 157) ){
			return (MIRFolder)content;
		} else {
			MIRFolder folder = new MIRFolder();
			folder.setName(name);
			folder.setNativeType(nativeType);
			if(parent.isInstanceOf((short) 157))
				((MIRFolder)parent).addFolderContent(folder);
			if(parent.isInstanceOf((short) 286))
				((MIRDirectoryStructureModel)parent).addFolderContent(folder);
			return folder;			
		}
	}

	/**
	 * Builds a slash path by recursing up the parents until the directory structure model, which
	 * gives "/". A folder A directly under it gives "//A", and B inside A gives "//A/B"; an
	 * element with no parent gives "/" plus its name.
	 */
	static String getPath(MIRElement obj){
		MIRElement parent;
		String path;
		if(obj.getElementType() == 286)
			return "/";
		parent = (MIRElement)obj.getParent();
		path = "";
		if(parent != null)
			path = getPath(parent);
		return path + "/" + obj.getName();		
	}
	
	/**
	 * Builds a path like getPath, but stops at the topmost element of itType in an unbroken chain
	 * of itType ancestors and gives it no leading slash. For root > F > G > X, where F and G are
	 * of itType, the result is "F/G/X".
	 */
	static String getPathFrom(MIRElement obj,short itType){
		MIRElement parent;
		String path;
		if(obj.getElementType() == 286)
			return "/";
		parent = (MIRElement)obj.getParent();

		// Climbing continues while the current element is not of itType, or while its parent is
		// also of itType.
		if(parent != null && (obj.getElementType() != itType || parent.getElementType() == itType)){
			path = getPathFrom(parent,itType);
			return path + "/" + obj.getName();
		}
		return obj.getName();
	}

	static String getMirNativeType(String id){
		String result = "";
		// Ids with any of the three package prefixes get a fixed executable native type; any other
		// id gives "".
		if(id.startsWith("Microsoft.Package") || id.startsWith("SSIS.Package") || id.startsWith("MSDTS.Package"))
			result = "DTS:Executable";
		return result;
	}
	public static String getComponentNativeType( String type){
		// Removes only space characters, not tabs or other whitespace; "Data Flow Task" becomes
		// "DataFlowTask".
		return type.replace(" ", "");
		
	}	
	//return DTS:ObjectData/pipeline element if exists
	static Element getPipeLine(Element obj){
		Element result = getElementsFirst(obj,"DTS:ObjectData");
		// Both lookups look only at direct children, and a missing outer element gives null.
		if(result != null)
			result = getElementsFirst(result,"pipeline");
		return result;
	}
	
	/**
	 * Finds or creates the store connection and connection package with the given names. The
	 * reserved variables connection name gives both objects the "Variables" native type. The store
	 * connection becomes a source of the model only when it is newly created; existing objects are
	 * returned unchanged.
	 */
	static MIRConnectionPackage getConnectionPackage(MIRDiModel model,String connectionName,String packageName){
		MIRStoreConnection sc = model.getStoreConnection(connectionName);
		if(sc == null){
			sc = new MIRStoreConnection();
			sc.setName(connectionName);
			model.addStoreConnection(sc);
			if (connectionName.equals("Task Variables Store")){
				sc.setNativeType("Variables");
				sc.addSourceOfMappingModel(model);
			}
		}
		MIRConnectionPackage cp = sc.getConnectionPackage(packageName);
		if(cp == null){
			cp = new MIRConnectionPackage();
			cp.setName(packageName);
			if (connectionName.equals("Task Variables Store")){
				cp.setNativeType("Variables");		
	
			}
			sc.addConnectionPackage(cp);
		}
		return cp;
	}
	
	static boolean isFileStore(String storeConnection){
		// The tool-name prefix is removed together with the one character after it, which is taken
		// to be a separator.
		if(storeConnection.startsWith( "MICROSOFT SSIS"))
			storeConnection = storeConnection.substring("MICROSOFT SSIS".length()+1);
		storeConnection = storeConnection.toUpperCase();
		// An empty value and each listed store name count as a file store; the comparison is
		// case-insensitive because of the upper-casing above.
		if(storeConnection.isEmpty() || storeConnection.equals("FILE") || storeConnection.equals("FLAT FILE") || storeConnection.equals("VSAM") || storeConnection.equals("XML"))
			return true;
		if( storeConnection.equals("IMS")|| storeConnection.equals("SIEBEL"))
			return true;
		return false;
	}
	
	/**
	 * Returns the name of the nearest folder content, the child itself included, whose native type
	 * matches exactly, or "" when none does.
	 */
	static String getParentContentName(String nativeType,MIRFolderContent child){
		child = getParentContent(nativeType,child);
		if(child == null)
			return "";
		return child.getName();
	}
	
	/**
	 * The child itself is checked first. The walk then climbs while the parent has the
	 * folder-content type code and stops with null at the first parent of another kind. child must
	 * not be null.
	 */
	static MIRFolderContent getParentContent(String nativeType,MIRFolderContent child){
		do{
			if(child.getNativeType().equals(nativeType))
				return child;
			if(child.getParent() == null || !child.getParent().isInstanceOf((short) 158))
				return null;
			child = (MIRFolderContent)child.getParent();
		}while(child != null);
		return null;
	}
		
	/**
	 * Returns the store model held in the folder under this name, creating the content and model
	 * on first use. Any content already stored under that name must be store content, or the cast
	 * throws; an existing model is returned without applying storeType or dbType.
	 */
	static MIRStoreModel getInternalStoreModel(MIRFolder parentFolder,String name,byte storeType,String dbType) throws MIRException{
		MIRStoreContent storeContent  = (MIRStoreContent) parentFolder.getFolderContent(name);
		if(storeContent == null){
			storeContent = new MIRStoreContent();
			storeContent.setName(name);
			parentFolder.addFolderContent(storeContent);
			MIRStoreModel model = new MIRStoreModel();
			model.setName(name);
			model.setStoreType(storeType);
			storeContent.addModel(model);
			// store type 2 is a flat file store
			String defaultDbType = (storeType == 2) ? MicrosoftSqlServerIsImport.defaultFileType : MicrosoftSqlServerIsImport.defaultDbType;
			// The closest supported import version is looked up for dbType, or for the default of
			// this store kind when dbType is empty.
			MIRDataStoreVersion dsv = MIRDataTypeConverter.findClosestImportVersion(new MIRDataStoreVersion(dbType.isEmpty() ? defaultDbType : dbType,1,0,0), "MICROSOFT SSIS");
			// The default is tried as a second lookup only when the caller's own type failed; an
			// empty dbType has already used the default.
			if(dsv == null && !dbType.isEmpty() && !defaultDbType.isEmpty())
				dsv = MIRDataTypeConverter.findClosestImportVersion(new MIRDataStoreVersion(defaultDbType,1,0,0), "MICROSOFT SSIS");
			MIRDataTypeLib.setDataStore(model, dsv);
			// The store's system type is stored without the tool-name prefix so later comparisons
			// see plain names.
			normilizeSystemType( model);
		}
		return (MIRStoreModel)storeContent.getModel();
		
	}

	/**
	 * Returns the model's store connection with this name, or makes one. An empty name gives null,
	 * and an existing connection is returned without adding any source or destination link.
	 * Otherwise the system type, versions and native type are copied from the directory
	 * structure's store model; failing that, and only for a non-empty dbType, an
	 * "Empty"-stereotyped connection is built from the closest data store version.
	 */
	static MIRStoreConnection getStroreConnection(String connection,MIRDiModel model ,String dbType,boolean addSourse,boolean addDestination ){
		if(connection.isEmpty())
			return null;
		if(model.getStoreConnection(connection) != null)
			return model.getStoreConnection(connection);
		MIRStoreContent sc = MicrosoftSqlServerIsImport.directoryStructure.getConnectionStoreContent(connection);
		MIRStoreConnection storeConnection = null;
			if(sc != null){
				MIRStoreModel storeModel = (MIRStoreModel)sc.getModel();
				if(storeModel != null){
					storeConnection= new MIRStoreConnection();
					storeConnection.setName(connection);
					storeConnection.setSystemType(storeModel.getSystemType());
					storeConnection.setSystemMajorVersion(storeModel.getSystemMajorVersion());
					storeConnection.setSystemMinorVersion(storeModel.getSystemMinorVersion());
					storeConnection.setNativeType(storeModel.getNativeType());
					model.addStoreConnection(storeConnection);
				}
			}
		if(!dbType.isEmpty() && storeConnection == null){
			MIRDataStoreVersion dsv;
			storeConnection = new MIRStoreConnection();
			storeConnection.setName(connection);
			storeConnection.setStereotype("Empty");
			try {
				dsv = MIRDataTypeConverter.findClosestImportVersion(new MIRDataStoreVersion(dbType.isEmpty() ? MicrosoftSqlServerIsImport.defaultDbType : dbType,1,0,0), "MICROSOFT SSIS");
				if(dsv == null && !MicrosoftSqlServerIsImport.defaultDbType.isEmpty())
					dsv = MIRDataTypeConverter.findClosestImportVersion(new MIRDataStoreVersion(MicrosoftSqlServerIsImport.defaultDbType,1,0,0), "MICROSOFT SSIS");
				MIRDataTypeLib.setDataStore(storeConnection, dsv);
				normilizeSystemType(storeConnection);
				// File-like database types get store type 2, which other comments here describe as
				// a flat-file store.
				if(isFileStore(dbType))
					storeConnection.setStoreType((byte) 2);
				model.addStoreConnection(storeConnection);
			} catch (MIRException e){
				storeConnection = null;
			}			
		}
		// Source and destination links are added only to connections created in this call, since
		// an existing connection returns earlier.
		if (storeConnection != null) {
			if(addSourse)
				storeConnection.addSourceOfMappingModel(model);
			if(addDestination)
				storeConnection.addDestinationOfMappingModel(model);
		}
		return storeConnection;
	}
	
	/**
	 * An empty import type and the FTP import type (compared case-sensitively) both give "Flat
	 * File". For the external loader type (compared case-insensitively), only the first word of
	 * the native type is kept, so "ABC Loader" becomes "ABC". Any other case returns the native
	 * type.
	 */
	static String getConnectionSystemType(String importType,String nativeType){
		int spacePosition ;
		if(importType.isEmpty())
			return "Flat File";
		String result = nativeType;
		if(importType.compareToIgnoreCase("External Loader") == 0){
			spacePosition = nativeType.indexOf(' ');		
			if(spacePosition > 0)
				result = nativeType.substring(0 ,spacePosition);
		}
		if(importType.equals("FTP"))
			return "Flat File";
		if(nativeType.toUpperCase().equals("APPLICATION")){
			
		}
		return result;
	}

	/**
	 * Combines the two parts: ("","") gives "FILE", ("","X") gives "X", ("A","") gives "A",
	 * ("relational","X") gives "X" whatever the case, and ("A","B") gives "A:B".
	 */
	static String getConnectionNativeType(String importType,String nativeType){
		if(importType.isEmpty()){
			if(nativeType.isEmpty())
				return "FILE";
			else
				return nativeType;
		} else if(nativeType.isEmpty()){
			return importType;
		} else if(importType.toUpperCase().equals("RELATIONAL")){
			return nativeType;
		} else {
			return importType + ":" + nativeType;			
		}
	}
	
	static void normilizeSystemType(MIRSystemPackage systemPackage) {
		String systemType = systemPackage.getSystemType();
		// Removes the tool-name prefix and the one separator character after it; other system
		// types are left as they are.
		if (systemType.startsWith("MICROSOFT SSIS")) {
			systemType = systemType.substring(("MICROSOFT SSIS".length() + 1));
			systemPackage.setSystemType(systemType);
		}
	}
	
	/**
	 * Finds or creates a store content in the directory structure's connection registry. The data
	 * store version is resolved as in getInternalStoreModel, but a warning is logged when the
	 * caller's dbName is unsupported or the lookup throws, and a null version may then be set. The
	 * native type is written on every call.
	 */
	static MIRStoreContent getConnectionModel(String name, String dbName, byte storeType, String nativeType) {
		
		MIRStoreContent sc = MicrosoftSqlServerIsImport.directoryStructure.getConnectionStoreContent(name);
		if(sc == null){
			sc = new MIRStoreContent();
			sc.setName(name);
			MicrosoftSqlServerIsImport.directoryStructure.addConnectionStoreContent(sc);
			MIRStoreModel model = new MIRStoreModel();
				model.setName(name);
				model.setStoreType(storeType);
				sc.addModel(model);
			// store type 2 is a flat file store
			String defaultDbType = (storeType == 2) ? MicrosoftSqlServerIsImport.defaultFileType : MicrosoftSqlServerIsImport.defaultDbType;
			MIRDataStoreVersion dsv = null;
			try {
				dsv = MIRDataTypeConverter.findClosestImportVersion(new MIRDataStoreVersion(dbName.isEmpty() ? defaultDbType : dbName,1,0,0), "MICROSOFT SSIS");
				if(dsv == null && !dbName.isEmpty() && !defaultDbType.isEmpty()) {
					MBC_SSISDX.WRN_UNSUPPORTED_DB_TYPE_IN_PARAMETERS.log(new Object[] {dbName, name});
					dsv = MIRDataTypeConverter.findClosestImportVersion(new MIRDataStoreVersion(defaultDbType, 1, 0, 0), "MICROSOFT SSIS");
				}
			} catch (MIRException dse) {
				MBC_SSISDX.WRN_UNSUPPORTED_DB_TYPE_IN_PARAMETERS.log(new Object[] {dbName, name});
			}
			MIRDataTypeLib.setDataStore(model, dsv);
			normilizeSystemType(model);
		}
		// This overwrites the native type even on existing content, so the three-argument overload
		// below resets it to "".
		sc.setNativeType(nativeType);
		sc.getModel().setNativeType(nativeType);			
		return sc;
	}
	
	static MIRStoreContent getConnectionModel(String name, String dbName, byte storeType){
		return getConnectionModel(name, dbName, storeType, "");
	}
	
	/**
	 * null or "" gives 0; any other text goes to Integer.parseInt, so "10.5" or " 5" throws
	 * NumberFormatException.
	 */
	static int getInt(String intString){
		if(intString != null && !intString.isEmpty()){
			return Integer.parseInt(intString);			
		}
		else
			return 0;
	}

	static String getConnectionNameAlias(String conectionName){
		// Looks the name up in the bridge's alias map and falls back to the name itself when there
		// is no alias.
		String result = MicrosoftSqlServerIsImport.bridgeInstance.aliasConnectionNames.get(conectionName);
		if(result != null)
			return result;
		return conectionName;
	}
	
	public static MIRPropertyValue createUdpOptional(MIRElement element,String name,String value){
		// Puts the property in the optional category instead of the main one.
		return createUdp(element, "SSIS.OPTIONAL", name, value);
	}

	public static MIRPropertyValue createUdp(MIRElement element,String name,String value){
		return createUdp(element, "SSIS", name, value);
	}
	
	/**
	 * Fetches, or creates because of the final true argument, a varchar property type in the given
	 * category for this element type in the element's root model, then sets the value on the
	 * element.
	 */
	public static MIRPropertyValue createUdp(MIRElement element,String typesCatecory,String name,String value){
		return MIRUdpLib.setPropertyValue(
				MIRUdpLib.fetchPropertyType(element.getRootModel(), element.getElementType(), name, (byte) 2, typesCatecory, "", "SQL_VARCHAR", true),
				value, element);
	}
	
	static String getFileName(String name){
		String extension = ".";
		// Only the text after the last dot is removed: "a.b.txt" gives "a.b". A name whose only
		// dot is at index 0, such as ".cfg", stays unchanged.
		int index = name.lastIndexOf(extension);
		if(index > 0)
			return name.substring(0,index);
		return name;
	}

	/**
	 * Looks only at direct child elements, not deeper descendants. Node names must match exactly,
	 * including any namespace prefix, and with first set the scan stops at the first match.
	 */
	public static List <Element> getElements(Element obj,String name,boolean first){
		ArrayList <Element>result = new ArrayList<Element>();
		Element element;
		Node nodeItem = obj.getFirstChild();
		while(nodeItem != null){
			if(nodeItem.getNodeType() == Node.ELEMENT_NODE){
				if (name.equals(nodeItem.getNodeName())){
					element = (Element)nodeItem;
					result.add(element);
					if(first)
						break;
				}
			}
			nodeItem = nodeItem.getNextSibling();
		}	
		return result;
	}	
	
	public static List <Element> getElements(Element obj,String name){
		return getElements(obj,name,false);
	}

	/**
	 * Returns null when no direct child has that name.
	 */
	public static Element getElementsFirst(Element obj, String name) {
		List<Element> list = getElements(obj, name, true);
		return (list.size() > 0) ? list.get(0) : null;
	}

	public static int getElementsSize(Element obj, String name){
		return getElements(obj, name).size();
	}

	/**
	 * Looks inside the first child named parent; returns an empty list, never null, when that
	 * container is missing.
	 */
	public static List <Element> getChildElements(Element obj,String parent,String child){
		Element element = getElementsFirst(obj,parent);
		if(element != null)			
			return getElements(element,child);
		else
			return new ArrayList <Element>();
	}	
	
	public static Element getChildElementsFirst(Element obj, String parent, String child) {
		List<Element> list = getChildElements(obj, parent, child);
		return (list != null && list.size() > 0) ? list.get(0) : null;
	}

	/**
	 * An empty name matches any element. A missing attribute reads as "", so a value of "" also
	 * selects elements that lack the attribute.
	 */
	public static List <Element> getElementsFiltered(Element obj,String name, String field, String value, boolean first){
		ArrayList <Element>result = new ArrayList<Element>();
		Element element;
		Node nodeItem = obj.getFirstChild();
		while(nodeItem != null){
			if(nodeItem.getNodeType() == Node.ELEMENT_NODE){
				if (name.isEmpty() || name.equals(nodeItem.getNodeName())){
					element = (Element)nodeItem;
					if(element.getAttribute(field).equals(value)){
						result.add(element);
						if(first)
							break;
					}
				}
			}
			nodeItem = nodeItem.getNextSibling();
		}	
		return result;
	}	

	public static Element getElementsFilteredFirst(Element obj,String name, String field, String value){
		List<Element> list = getElementsFiltered(obj, name, field, value,true);
		return (list.size() > 0) ? list.get(0) : null;
	}
	
	
	/**
	 * Prefers the element nested in its container, obj/parent/name, and falls back to a direct
	 * child obj/name, so both layouts are handled.
	 */
	public static Element getSSISElementsFirst(Element obj,String parent, String name){
		Element element;
		element = getChildElementsFirst(obj, parent, name);
		if(element == null)
			element= getElementsFirst(obj, name);
		return element;
	}

	public static List <Element> getSSISElements(Element obj,String parent, String name){
		List<Element> elements = getChildElements(obj, parent, name);
		// The fallback is used only when the nested list is empty, so the two layouts are never
		// merged.
		if(elements.size() == 0)
			elements=  getElements(obj, name);
		return elements;
	}
	
	/**
	 * Precedence is the text of a property child whose name attribute equals field, then the
	 * attribute fieldSSIS (by default the namespace prefix plus field), then defValue. A property
	 * child with empty text still wins and gives "".
	 */
	public static String getSSISPropertyValueOrDefault(Element obj,String field,String fieldSSIS, String defValue){
		// The null default lets the code tell a missing property child apart from one with empty
		// text.
		String result = findElementValueOrDefault(obj, "DTS:Property", "DTS:Name", field, null);
		if(result == null){
			if(fieldSSIS == null)
				fieldSSIS = "DTS:" + field;
			if(obj.hasAttribute(fieldSSIS))
				result = obj.getAttribute(fieldSSIS);
			else
				result = defValue;
		}
		return result;
	}

	public static String getSSISPropertyValue(Element obj,String field, String fieldSSIS){
		return getSSISPropertyValueOrDefault(obj, field, fieldSSIS, "");
	}

	
	public static String getSSISPropertyValue(Element obj,String field){
		return getSSISPropertyValue(obj, field, null);
	}

	public static String getSSISPropertyValueOrDefault(Element obj,String field,String defValue){
		return getSSISPropertyValueOrDefault(obj, field, null, defValue);
	}
	
	
	/**
	 * Returns the text of properties/property whose name equals field, or "" if either element is
	 * missing.
	 */
	public static String getPropertyValue(Element obj,String field){
		Element properties = getElementsFirst(obj,"properties");
		if(properties != null)
			return findElementValue(properties,"property", "name",field);
		else
			return "";
	}
	
	/**
	 * Same lookup for the project-parameter layout, with prefixed element and attribute names.
	 */
	public static String getProjectParameterValue(Element obj,String field){
		Element properties = getElementsFirst(obj,"SSIS:Properties");
		if(properties != null)
			return findElementValue(properties,"SSIS:Property", "SSIS:Name",field);
		else
			return "";
	}
	
	/**
	 * Returns the first feature whose name matches exactly, or null.
	 */
	public static MIRFeature getFeatureByName(String name,MIRClassifier classifier){
		for(MIRFeature feature : classifier.getFeatures())
			if(feature.getName().equals(name))
				return feature;
		return null;
	}
	
	/**
	 * Maps each property's name attribute to its text. When names repeat, the later element
	 * overwrites the earlier one.
	 */
	public static HashMap<String,String> getProperies(Element obj){
		HashMap<String,String> result = new HashMap<String,String>();
		List <Element> properties = getChildElements(obj, "properties", "property");
		if(properties != null)
			for(Element property : properties)
				result.put(property.getAttribute("name"), property.getTextContent());
		return result;
	}
	
	public static String getElementValue(Element obj,String name){
		Element element = getElementsFirst(obj, name);
		// Unlike findElementValue, this returns null, not "", when the child is missing.
		return element != null ? element.getTextContent() : null;
	}

	public static String findElementValue(Element obj,String elementType, String field, String fieldValue){
		return findElementValueOrDefault(obj,elementType,field,fieldValue,"");
	}
	
	/**
	 * Returns the text of the first matching direct child, or defaultValue when none matches.
	 */
	public static String findElementValueOrDefault(Element obj,String elementType, String field, String fieldValue, String defaultValue){
		Element element = findElement(obj, elementType, field, fieldValue);
		return element != null ? element.getTextContent() : defaultValue;
	}

	/**
	 * Keys each direct child of the given name by its id attribute. Elements without it share the
	 * key "", and when keys repeat the last element in document order is kept.
	 */
	public static HashMap <String,Element>getElementsMap(Element obj,String name, String id){
		HashMap <String,Element>result = new HashMap <String,Element>();
		Element component;
		Node nodeItem = obj.getFirstChild();
		while(nodeItem != null){
			if(nodeItem.getNodeType() == Node.ELEMENT_NODE){
				if (name.equals(nodeItem.getNodeName())){
					component = (Element)nodeItem;
					result.put(component.getAttribute(id),component);					
				}
			}
			nodeItem = nodeItem.getNextSibling();
		}
		return result;
	}
	
	/**
	 * Returns the first direct child, in document order, that matches. An empty name accepts any
	 * element; a null fieldValue accepts any element whose field attribute is non-empty, and
	 * otherwise the attribute must equal fieldValue exactly.
	 */
	public static Element findElement(Element obj,  String name, String field, String fieldValue) {
		Element component;
		Node nodeItem = obj.getFirstChild();
		String val;
		while(nodeItem != null){
			if(nodeItem.getNodeType() == Node.ELEMENT_NODE){
				if (name.isEmpty() || name.equals(nodeItem.getNodeName())){
					component = (Element)nodeItem;
					if(fieldValue == null)
					{
						val = component.getAttribute(field);
						if(!val.isEmpty())
							return component;
					}
					else if(component.getAttribute(field).equals(fieldValue))
						return component;
				}
			}
			nodeItem = nodeItem.getNextSibling();
		}		
		return null;
	}
	
	public static Element findElementById(Element obj, String id) {
		// Among all direct children, a refId match is tried before an id match.
		Element result = findElement(obj, "","refId", id);
		if(result == null)
			result = findElement(obj, "","id", id);
		return result;
	}

	/**
	 * Searches ancestors only, never the element itself, and returns null after passing the
	 * document root.
	 */
	public static Element getParentElement(Element element,String parentName){
		Node nParent = element.getParentNode();
		while(nParent != null){
			if(nParent.getNodeType() == Node.ELEMENT_NODE && nParent.getNodeName().equals(parentName))
				return (Element)nParent;
			nParent = nParent.getParentNode();
		}
		return null;
	}

	public static String getId(Element e){
		// refId takes precedence; id is used only when refId is absent or empty.
		String id = e.getAttribute("refId");
		if(id.isEmpty())
			id = e.getAttribute("id");
		return id;
	}
	
	/**
	 * Strips the "#{...}" wrapper: "#{ABC}" gives "ABC", and any other form is returned unchanged.
	 */
	public static String clipId(String id){
		if(id.startsWith("#{") && id.endsWith("}"))
			return id.substring(2, id.length() - 1);
		return id;
	}

	/**
	 * Linear scan that returns the first matching key in the map's iteration order. A null result
	 * can mean either no match or a null key.
	 */
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
	    for (Map.Entry<T, E> entry : map.entrySet()) {
	        if (Objects.equals(value, entry.getValue())) {
	            return entry.getKey();
	        }
	    }
	    return null;
	}

	/**
	 * Resolves the first connection element, nested or direct, to an evaluated connection. The
	 * reference-id attribute is tried as a non-external lookup; if that fails, the other id
	 * attribute is tried as an external lookup, which can register a placeholder. Returns null
	 * when there is no connection element or neither lookup succeeds.
	 */
	public static Connection getConnectionModelFirst(Element obj, ConfigurationManager configMgr,
			String packageName, String currentFolderScope, ArrayList<String> containerNames)
			throws MIRException {
		Element connection = Util.getSSISElementsFirst(obj,"connections","connection");	
		Connection result =null;
		if(connection != null){
			String id = connection.getAttribute("connectionManagerRefId");
			if(!id.isEmpty())
				result = Util.getConnectionModel(id,false);
			if(result == null && !connection.getAttribute("connectionManagerID").isEmpty())
				result = Util.getConnectionModel(connection.getAttribute("connectionManagerID"),true);
			if(result != null)
				result = Util.evaluateConnectionExpressions(result, configMgr, packageName, currentFolderScope, containerNames);
		}		
		return result;
	}

	/**
	 * Applies a connection's connection-string and catalog expressions for one package, returning
	 * the base connection or a renamed derived copy. Results are cached per package and connection
	 * ids, so warnings are logged and expressions evaluated only once per key.
	 */
	public static Connection evaluateConnectionExpressions(Connection base, ConfigurationManager configMgr,
			String packageName, String currentFolderScope, ArrayList<String> containerNames) {
		boolean invalidConnection = false;
		String connectionId = base.getId();
		if(connectionId.endsWith("}:invalid")) {
			// ":invalid" is 8 characters long, so "{AB}:invalid" becomes "{AB}", keeping the
			// closing brace the suffix test required.
			connectionId = connectionId.substring(0, connectionId.length() - 8);
			invalidConnection = true;
		}
		String connectionDtsId = base.getDtsId();
		if(connectionDtsId.endsWith("}:invalid")) {
			connectionDtsId = connectionDtsId.substring(0, connectionDtsId.length() - 8);
			invalidConnection = true;
		}
		
		String connectionCacheId = packageName + connectionId + connectionDtsId;
		Connection evaluatedConnection = evaluatedConnections.get(connectionCacheId);
		// The cached result is returned before any warning is logged, so repeated calls stay
		// quiet.
		if (evaluatedConnection != null) {
			return evaluatedConnection;
		}
		
		if (invalidConnection) {
			MBC_SSISDX.WRN_CONNECTION_INVALID.log(new Object[]{base.getObjectName(), base.getId(), base.getDtsId()});
		}
		String connectionString = base.getConnectionString();
		String initialCatalog = base.getDbName();
		boolean connStringUpdated = false;
		// Three states: null means no catalog expression, false means it evaluated to the same
		// catalog, and true means it changed. null also makes the name formatter receive an empty
		// catalog.
		Boolean catalogUpdated = null;
		if ((base.getConnectionStringExpression() != null) && (!base.getConnectionStringExpression().isEmpty())) {
			connectionString = configMgr.evaluateExpression(base.getConnectionStringExpression(), packageName,
					currentFolderScope, base.getName()+"_ConnectionString", connectionString, containerNames);
			connStringUpdated = !base.getConnectionString().equals(connectionString);
			// For one specific content native type, a changed connection string is reduced to its
			// Data Source value when one is present.
			if(connStringUpdated && !connectionString.isEmpty() && base.getContent() != null && "Excel".equals(base.getContent().getNativeType())) {
				final String connectionDS = "Data Source";
				String ds = parseConnectionString(connectionString, connectionDS);
				if(!ds.isEmpty()) {
					connectionString = ds;
				}
			}
		}
		
		if((base.getDbNameExpression() != null) && (!base.getDbNameExpression().isEmpty())) {
			initialCatalog = configMgr.evaluateExpression(base.getDbNameExpression(), packageName,
					currentFolderScope, base.getName()+"_InitialCatalog", initialCatalog, containerNames);
			catalogUpdated = !base.getDbName().equals(initialCatalog);
		}
		
		if (connectionString.isEmpty() ) {
			MBC_SSISDX.WRN_CONNECTION_STRING_IS_EMPTY.log(new Object[]{base.getObjectName()});
		}
		
		Connection curConnection = base;
		if (connStringUpdated || (catalogUpdated != null && catalogUpdated )) {
			// The package name is passed to the formatter only when the base connection has a
			// package name of its own.
			String newConnectionName = base.formatConnectionName(base.getPackageName().isEmpty() ? "" : packageName, connectionString, ((catalogUpdated == null) ? "" : initialCatalog));
			// A new Connection is made only when the formatted name differs; otherwise the base
			// object is cached and returned.
			if (!newConnectionName.equals(base.getName())) {
				curConnection = new Connection(newConnectionName, connectionString, initialCatalog, base);
			}
		}
		// The base connection is cached too, so an unchanged connection is not evaluated again.
		evaluatedConnections.put(connectionCacheId, curConnection);
		return curConnection;
	}
	
	/**
	 * Empties the evaluation cache; entries otherwise last for the class's lifetime.
	 */
	public static void clearEvaluatedConnections() {
		evaluatedConnections.clear();
	}
	
	/**
	 * Looks up a connection by id in the bridge's map, then by object name, and for external or
	 * brace-prefixed ids registers a placeholder connection. An empty id gives null.
	 */
	public static Connection getConnectionModel(String id, boolean externalConnection) throws MIRException {
		if (!id.isEmpty()) {
			// ":external" is removed wherever it occurs, so external and plain references share
			// one map key.
			String cleanID = id.replace(":external", "");
			Connection result = MicrosoftSqlServerIsImport.bridgeInstance.connections.get(cleanID);
			if(result == null) {
				
				// Connections may be referenced by name instead of by ID, so scan the
				// full set of connections and check the connection name against the given id.
				String connectionName = id;
				// The name scan runs only when the id had no ":external" marker.
				if (cleanID.equals(id)) {
					// The reference prefix is 27 characters long, and with the closing bracket a
					// length above 28 needs at least one name character:
					// "Project.ConnectionManagers[Src]" gives "Src".
					if (connectionName.startsWith("Project.ConnectionManagers[") && connectionName.length() > 28) {
						 // get the name in between Project.ConnectionManagers[ and ]
						connectionName = connectionName.substring(27, connectionName.length() - 1);
					}
					
					for (Connection curConn : MicrosoftSqlServerIsImport.bridgeInstance.connections.values()) {
						if (curConn.getObjectName().equals(connectionName)) {
							result = curConn;
							break;
						}
					}
				}
				
				// A placeholder uses the clipped id, the resolved name and the default database
				// type. It is stored under cleanID, so later lookups find it directly and the
				// missing-connection warning is logged once per id.
				if ((externalConnection || cleanID.startsWith("{")) && result == null && !MicrosoftSqlServerIsImport.bridgeInstance.connections.containsKey(cleanID)) {
					result = new Connection(cleanID,
											clipId(cleanID),
											connectionName,
											"",
											"",
											"",
											MicrosoftSqlServerIsImport.defaultDbType,
											(byte) 0,
											"");
					MicrosoftSqlServerIsImport.bridgeInstance.connections.put(cleanID, result);
					MBC_SSISDX.WRN_MISSING_EXTERNAL_CONNECTION.log(new Object[]{cleanID});
				}
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Finds the key case-insensitively, skips the key and one character that must be '=', and
	 * reads up to the next ';' or the end. For "Data Source=srv;Initial Catalog=db" and "Data
	 * Source": begin 0+12=12, character 11 is '=', end 15, result "srv". Spaces around '=' give
	 * "".
	 */
	public static String parseConnectionString(String connectionString, String ptrn) {
		String result = "";
		int beginIndex = connectionString.toLowerCase().indexOf(ptrn.toLowerCase(), 0);
		if (beginIndex != -1){
			beginIndex += ptrn.length() + 1;
			int endIndex = connectionString.indexOf(";", beginIndex);
			if (endIndex == -1)
				endIndex = connectionString.length();
			if (beginIndex <= connectionString.length() && connectionString.charAt(beginIndex - 1) == '=')
				result = connectionString.substring(beginIndex, endIndex);
		}
		return result;
	}
	
	/**
	 * trimString is used as a regular expression without escaping; runs of it are removed from the
	 * end, then the start, so ("__a__","_") gives "a".
	 */
	public static String trimAny(String str, String trimString) {
		str = str.replaceFirst(trimString + "+$", "");
		str = str.replaceFirst("^" + trimString + "+", "");
		return str;
	}

	public static String trim(String str, String ltrim, String rtrim ) {
		// Regex metacharacters in the trim strings are escaped first so they match literally; then
		// trim("[[x]]","[","]") gives "x".
		ltrim = ltrim.replaceAll("([\\\\\\.\\[\\]\\{\\(\\)\\*\\+\\?\\^\\$\\|])", "\\\\$1");
		rtrim = rtrim.replaceAll("([\\\\\\.\\[\\]\\{\\(\\)\\*\\+\\?\\^\\$\\|])", "\\\\$1");
		str = str.replaceFirst(rtrim + "+$", "");
		str = str.replaceFirst("^" + ltrim + "+", "");
		return str;
	}

	/**
	 * Matches escape tokens of the form _xHHHH_ with exactly four hexadecimal digits.
	 */
	private static Pattern hexPattern = Pattern
			.compile("_x([A-Fa-f0-9]{4})_");
	public static String convertHexToString(String input) {
		String result = input;
		Matcher m = hexPattern.matcher(input);
		while (m.find()) {
			int hexVal = Integer.parseInt(m.group(1), 16);
		    // String.replace swaps every occurrence of the matched token in the result, so a
		    // repeated token is handled on its first match; "A_x0020_B" becomes "A B".
		    result = result.replace(m.group(), (char)hexVal + "");
		}
		return result;
	}
	
	public static String getDataBaseObjectName(String objName) {
		// Quotes names that contain a space after their first character, unless they already start
		// with a quote after trimming: My Table becomes "My Table".
		if (objName.indexOf(' ') > 0 && !objName.trim().startsWith("\""))
			return "\"" + objName + "\"";
		else
			return objName;
	}
	
	// Maps a DTS data type enumeration value to its type name
	public static String convertDTSEnumToDBType(int dtsType) {
		// Codes 8 and 129 both map to "str"; any code not listed gives "".
		switch (dtsType) {
		case 0:
			return "DBNull";
		case 2:
			return "i2";
		case 3:
			return "i4";
		case 4:
			return "r4";
		case 5:
			return "r8";
		case 6:
			return "cy";
		case 7:
			return "date";
		case 8:
			return "str";
		case 11:
			return "bool";
		case 14:
			return "decimal";
		case 16:
			return "i1";
		case 17:
			return "ui1";
		case 18:
			return "ui2";
		case 19:
			return "ui4";
		case 20:
			return "i8";
		case 21:
			return "ui8";
		case 64:
			return "file timestamp";
		case 129:
			return "str";
		case 130:
			return "wstr";
		case 131:
			return "numeric";
		case 133:
			return "dbDate";
		case 134:
			return "dbTime";
		case 135:
			return "dbTimeStamp";
		case 301:
			return "image";
		case 302:
			return "text";
		case 303:
			return "ntext";
		default:
			return "";		
		}		
	}

	public static String convertLookupConnectionTypeToText(int dtsConnectionType) {
		// Connection type codes 0 and 1 have labels; any other code gives "".
		switch (dtsConnectionType) {
		case 0:
			return "Cache";
		case 1:
			return "OLE DB";
		default:
			return "";
		}
	}	

	public static String convertLookupCacheTypeToText(int dtsCacheType) {
		// Cache mode codes 0 to 2 have labels; any other code gives "".
		switch (dtsCacheType) {
		case 0:
			return "Full cache";
		case 1:
			return "Partial cache";
		case 2:
			return "No cache";
		default:
			return "";
		}

	}

	public static String convertLookupNoMatchBehaviorToText(String behavior) {

		// An empty behavior has its own label, while an unknown non-empty value gives ""; a null
		// value throws because switch on a String throws on null.
		switch (behavior) {
		case "IgnoreFailure":
			return "Ignore Failure";
		case "RedirectRow":
			return "Redirect to error output";
		case "FailComponent":
			return "Fail Component";
		case "":
			return "Redirect to no match output";
		default:
			return "";
		}
	}

	public static org.w3c.dom.Element loadXmlFile(File xmlFile, MIRLogger dbgLogger) {
		org.w3c.dom.Element result = null;
		try {
			DocumentBuilder builder = XmlUtil.getDocumentBuilder();
			// Every external entity resolves to empty input, so DTDs and other referenced files
			// are never fetched during parsing.
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			builder.setErrorHandler(new SAXErrorHandler(dbgLogger));			
			Document document = builder.parse(xmlFile);
			result = document.getDocumentElement();
		} catch (ParserConfigurationException | SAXException |	IOException e) {
			// Configuration, parse and I/O failures are logged with the file path, and the method
			// returns null instead of throwing.
			BLIB.ERR_UNABLE_TO_OPEN_INPUT_FILE.log(new Object[] { xmlFile.getPath(), e.getMessage() });
		}
		return result;
	}
	
	/**
	 * Finds a parameter definition by walking nested parameter contexts. With a context name, the
	 * path is folder scope, then the given hierarchy, then the object; with only a scope, that
	 * scope names the context and the path is the hierarchy plus the object. A null model gives
	 * null.
	 */
	public static MIRParameterDefinition getMirParameterValue(MIRDiModel model, String parameterContextName, String currentFolderScope, String objectName, String paramName, ArrayList<String> currContextHierarchy) {
		if (model == null) {
			return null;
		}
		MIRParameterDefinition xmiParameter = null;
		if (parameterContextName != null) {
			ArrayList<String> hierarchyPath = new ArrayList<String>();
			hierarchyPath.add(currentFolderScope);
			if (currContextHierarchy != null) {
				hierarchyPath.addAll(currContextHierarchy);
			}
			hierarchyPath.add(objectName);

			MIRParameterContext context = model.getParameterContext(parameterContextName);
			xmiParameter = lookupMirParameter(paramName, context, 0, hierarchyPath);
		} else if (currentFolderScope != null) {
            ArrayList<String> hierarchyPath = new ArrayList<String>();
            if (currContextHierarchy != null) {
                hierarchyPath.addAll(currContextHierarchy);
            }
            hierarchyPath.add(objectName);
            
			MIRParameterContext context = model.getParameterContext(currentFolderScope);
			xmiParameter = lookupMirParameter(paramName, context, 0, hierarchyPath);
		}
		
		if (xmiParameter == null) {
			// The above lookups by hierarchy start with a scope specified as a container. 
			// If no parameter has been found this may be because the parameter has been set 
			// in a sub-container, and we don't know the name of the container containing the property.
			// Therefore we should  give a last try finding the parameter assuming the name has been
			// defined in objName hierarchy. The assumption here is that if it is defined at the package, project or server
			// then it can not be overridden in sub-containers.
			xmiParameter = model.getParameterDefinition(paramName);
		}
		return xmiParameter;
	}
	
	/**
	 * Descends one path segment per call, so the deepest context that defines the parameter wins.
	 * As the recursion unwinds, each level checks its own context. For the path [Pkg, Seq, Task],
	 * Task is searched first, then Seq, then Pkg, then the starting context; a missing child
	 * context ends the descent at that level.
	 */
	private static MIRParameterDefinition lookupMirParameter(String sParamName, MIRParameterContext currentContext, int pos, ArrayList<String> currContextHierarchy) {
		if (currentContext == null) 
			return null;
		
		if (pos == currContextHierarchy.size())
			return currentContext.getParameterDefinition(sParamName);
		
		// pos is incremented before the call, so the recursive call reads the next segment.
		MIRParameterContext curObject = currentContext.getChildParameterContext(currContextHierarchy.get(pos++));
		MIRParameterDefinition paramDef = lookupMirParameter(sParamName,curObject, pos, currContextHierarchy);
		
		// If not found in the sub-objects, we need to see if the parameter exists in the current context (directly defined or inherited from parent)
		return paramDef != null ? paramDef : currentContext.getParameterDefinition(sParamName);
	}

	public static String escapeString(String stringToLog) {
		// Backslashes are escaped before quotes so the backslashes added for quotes are not
		// doubled: He said "a\b" becomes "He said \"a\\b\"".
		return "\"" + stringToLog.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
