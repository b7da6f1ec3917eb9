package MITI.bridges.MicrosoftSqlServerIs.Import;

import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;
import MITI.sdk.MIRDelimitedFileDescriptor;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFixedWidthFileDescriptor;
import MITI.sdk.MIRFlatFileDescriptor;
import MITI.sdk.MIRFolderContent;
import MITI.sdk.MIRStoreContent;
import MITI.sdk.MIRStoreModel;
import MITI.sdk.MIRTransformationDataAttribute;
import MITI.sdk.MIRTransformationDataSet;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/* MSSQLIS cache support:
 once cache is created, there are 3 forms we can post it. These rules are applied during post processing

 1) one to one schema context
 - exists when cache is not used to merge from multiple host and all host reference the cache.
 - Connection then has same schema as cached schema.
 - any non DAPECS element that reference the cache then reference the cached schema.

 2) many to one schema context
 - exists when cache is used to merge from multiple host, or a Host is a transform or calculation, or no hosts refer to it.
 - For each host referring to the cache,a connection for that host is created for that sub model and then cache tables are materialized
 under that sub model.

 3) Special case, when cache stores hosts data in a file.
 - In that case the connection is materialized as a normal FILE connection and writen tables under in the root model.
 - All subsequent hosts are posted with what ever sub model is needed and referencing the root model connection.
 - Cache tables name will be [$ToBeDeleted] under the root model. We could have derived the names, but doing that
 would require to reprocess all data flow and would not make it easier since host model may be reused by other data flows.

 */
public class Connection {
    private String id = "";               // The internal LineageMiner id
    private String objectName = "";       // The name of the connection object as stored in the package (and the connection id)
    private String dtsId = "";            // The dtsID may differ from the object name
    private String name = "";    // The name of the actual connection in LM
    private String connectionString = ""; // The SSIS object connection string
    private String dbName = "";           // The name of the connection database
    private String description = "";
    private String creationName = "";
    private String hostName = "";         // The hostname
    private String projectName = "";      // The project name if any
    private String packageName = "";      // The package name that declared this object

    private MIRTransformationDataSet fileDataSet;
    private MIRFlatFileDescriptor fileDescriptor = new MIRDelimitedFileDescriptor();
    byte storeType; // STORE_TYPE_XXX (FILE or Database)
    private boolean cacheFile = false;   // Connection points to a cache file
    private boolean isCache = false;
    private MIRStoreContent content;                   // The content generated for the connection
    private String connectionStringExpression;
    private String dbNameExpression;

    public String getDbNameExpression() {
        return dbNameExpression;
    }

    public String getConnectionStringExpression() {
        return connectionStringExpression;
    }

    public String getId() {
        return id;
    }

    public String getHostName() {
        return hostName;
    }

    public String getObjectName() {
        // Connections built from parameters have no object name, so the display name is used
        // instead.
        return objectName.isEmpty() ? name : objectName;
    }

    public String getDtsId() {
        return dtsId;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbName(String schemaName){
        // For the cache connection, the result is "[schema].[file]" for a file cache, or
        // "[schema].name" otherwise. Example: schema "dbo" with connection string "c.caw" gives
        // "[dbo].[c.caw]". An empty schema adds no prefix.
        if (name.equals(TransformationProcessor.gsvCache)) {
        	String prefix = "";
        	if (!schemaName.isEmpty()){
        		prefix = "[" + schemaName + "].";
        	}
            String fullName;
            if (cacheFile) {
                fullName = prefix + "[" + connectionString + "]";
            } else {
                fullName = prefix + name;
            }
            return fullName;
        }
        return dbName;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProjectName() {
        return projectName;
    }

    public MIRStoreModel getModel() {
        return (MIRStoreModel) content.getModel();
    }

    public MIRStoreContent getContent() {
        return content;
    }

    public MIRFlatFileDescriptor getDescriptor() {
        // The returned value is a clone, so callers can change it without touching the descriptor
        // held here.
        return (MIRFlatFileDescriptor) fileDescriptor.clone();
    }

    public MIRFlatFileDescriptor createDescriptor(Element reference) {
        MIRFlatFileDescriptor fileDescriptor = null;

        // Only a file store (store type 2) reads a descriptor from the package. Other connections,
        // and a null content, get a default delimited descriptor.
        boolean isFileConnection = content != null;
        if (isFileConnection) isFileConnection = ((MIRStoreModel) content.getModel()).getStoreType() == 2;

        if (isFileConnection) {
            Element FlatFileConnectionManager_po = Util.getChildElementsFirst(reference, "DTS:ObjectData", "DTS:ConnectionManager");
            if (FlatFileConnectionManager_po != null) {
                fileDescriptor = createFlatFileDescriptor(FlatFileConnectionManager_po);
            } else fileDescriptor = new MIRDelimitedFileDescriptor();
        }

        if (fileDescriptor == null) {
            if (isFileConnection) MBC_SSISDX.WRN_FILEDESCRIPTOR_MISSING.log(new Object[]{getObjectName(), getId()});
            fileDescriptor = new MIRDelimitedFileDescriptor();
        }

        return fileDescriptor;
    }

    // Create a connection in LineageMiner using the provided connection reference
    public Connection(Element reference, MIRFolderContent folder) {
        createConnection(folder, reference);
    }

    // Create a connection in LineageMiner using the provided parameters
    public Connection(String id, String dtsId, String name, String connectionString, String dataBaseName,
                      String description, String systemType, byte storeType, String creationName) {
        this.id = id;
        this.dtsId = dtsId;
        this.connectionString = connectionString;
        this.dbName = dataBaseName;
        this.description = description;
        this.name = name;
        this.creationName = creationName;
        this.storeType = storeType;
        // Any creationName containing CACHE, in any case, marks a cache connection.
        this.isCache = this.creationName.toUpperCase().contains("CACHE");
        content = Util.getConnectionModel(name, systemType, storeType, creationName);
        content.setDescription(description);
        content.getModel().setComment(connectionString);
        content.getModel().setStereotype(dataBaseName);
        content.getModel().setDescription(description);
    }

    /**
     * Builds a connection from sourceConnection. The storage name becomes the connection string
     * and the sub model name becomes the database name.
     */
    public Connection(String connectionName, String storeName, String subModelName, Connection sourceConnection) {
        this(sourceConnection.getId(), sourceConnection.getDtsId(), connectionName, storeName, subModelName,
             sourceConnection.description, sourceConnection.getModel().getSystemType(), sourceConnection.getModel().getStoreType(), sourceConnection.getModel().getNativeType());
        // The file data set and descriptor are shared by reference with the source, not copied.
        fileDataSet = sourceConnection.fileDataSet;
        fileDescriptor = sourceConnection.fileDescriptor;
    }

    public MIRTransformationDataSet getFileDataSet() {
        return fileDataSet;
    }

    /**
     * Returns a clone of the file data set whose cloned features carry a type built from their
     * stereotype and the stored MaximumWidth. Falls back to tds when there is no file data set.
     */
    public MIRTransformationDataSet getFileDataSet(MIRDiModel diModel, MIRTransformationDataSet tds) {
        if (fileDataSet != null) {
            MIRTransformationDataSet result = (MIRTransformationDataSet) fileDataSet.clone();
            for (MIRFeature feature : fileDataSet.getFeatures()) {
                MIRFeature fileAttribute = (MIRFeature) feature.clone();
                result.addFeature(fileAttribute);
                fileAttribute.addType(Util.getType(diModel, "", feature.getStereotype(),feature.getObjectId(), 0));
            }
            return result;
        }
        return tds;
    }

    public MIRTransformationDataSet createFileDataSet(Element reference) {
        MIRTransformationDataSet fileDataSet = null;

        boolean isFileConnection = content != null;
        if (isFileConnection) isFileConnection = ((MIRStoreModel) content.getModel()).getStoreType() == 2;

        if (isFileConnection) {
            Element FlatFileConnectionManager_po = Util.getChildElementsFirst(reference, "DTS:ObjectData", "DTS:ConnectionManager");
            if (FlatFileConnectionManager_po != null) {
                fileDataSet = new MIRTransformationDataSet();

                List<Element> columns;
                // Format versions above 3 nest columns under DTS:FlatFileColumns. Older formats
                // are looked up by element name.
                if (MicrosoftSqlServerIsImport.bridgeInstance.packageFormatVersion > 3)
                    columns = Util.getChildElements(FlatFileConnectionManager_po , "DTS:FlatFileColumns" , "DTS:FlatFileColumn");
                else columns = Util.getElements(FlatFileConnectionManager_po, "DTS:FlatFileColumn");
                for (Element column : columns) {
                    String name = Util.getName(column);
                    int dataType = Util.getInt(Util.getSSISPropertyValue(column, "DataType"));
                    int maxWithLength = Util.getInt(Util.getSSISPropertyValue(column, "MaximumWidth"));
                    MIRTransformationDataAttribute feature = new MIRTransformationDataAttribute();
                    // Positions are 1-based, so the first column gets 1.
                    feature.setPosition((short) (fileDataSet.getFeatureCount() + 1));
                    feature.setName(name);
                    feature.setStereotype(Util.convertDTSEnumToDBType(dataType));
                    // The object id carries MaximumWidth, which getFileDataSet reads back as the
                    // type length.
                    feature.setObjectId(maxWithLength);
                    fileDataSet.addFeature(feature);
                }
            }
        }

        return fileDataSet;
    }

    public String getCreationName() {
        return creationName;
    }

    public String formatConnectionName(String packageName, String storeName, String catalogName){  //TODO: review storeName param
        String fullName = formatConnectionName(this.objectName, this.creationName, this.storeType, storeName, catalogName);
        // The "project:package:" prefix is only added for non-file, non-cache connections when the
        // option is set. Example: project "P", package "Pkg" and name "Src#SALES" give
        // "P:Pkg:Src#SALES". An empty project or package adds no colon.
        if ((this.storeType != 2) && !isCache && MicrosoftSqlServerIsImport.bridgeInstance.getMiscellaneousBoolean("-connection.fullyqualifiedname", false)) {
            fullName = String.format("%s%s%s", projectName.isEmpty() ? projectName : projectName + ":",
                    packageName.isEmpty() ? packageName : packageName + ":", fullName);
        }
        return fullName;
    }

    public static String formatConnectionName(String name, String creationName, byte storeType, String storeName, String catalogueName) {
        String fullName = name;
        final boolean connCache = creationName.toUpperCase().contains("CACHE");
        if (connCache){
            fullName = TransformationProcessor.gsvCache;
        }
        // These creationName checks are case sensitive, unlike the CACHE check. Example: name
        // "Src" with catalog "sales" gives "Src#SALES".
        if (creationName.contains("OLEDB") || creationName.contains("ADO.NET") || creationName.contains("MSOLAP") || creationName.contains("ODBC")) {
            // With no catalog given, it is taken from the "Initial Catalog" key of storeName.
            if (catalogueName.isEmpty())
                catalogueName = Util.parseConnectionString(storeName, "Initial Catalog");
            if (!catalogueName.isEmpty() && MicrosoftSqlServerIsImport.bridgeInstance.getMiscellaneousBoolean("-connection.catalogname", true))
                fullName += "#" + catalogueName.toUpperCase();
        }
        // A file store replaces the whole name with storeName, including any catalog suffix added
        // above.
        if ((storeType == 2) && !connCache) {
            fullName = storeName;
        }
        return fullName;
    }

    private void createConnection(MIRFolderContent folder, Element reference) {
        objectName = Util.getSSISPropertyValue(reference, "ObjectName");
        name = objectName;
        description = Util.getSSISPropertyValue(reference, "Description");

        id = reference.getAttribute("DTS:refId");

        dtsId = Util.getSSISPropertyValue(reference, "DTSID");

        // Without a refId, the DTSID serves as the internal id.
        if (id.isEmpty()) {
            id = dtsId;
        }

        creationName = Util.getSSISPropertyValue(reference, "CreationName");

        if (folder != null) {
            packageName = Util.getParentContentName("Package", folder);
            projectName = Util.getParentContentName("Project", folder);
        }

        storeType = 0;

        // Define connection (be aware of the file connection type)
        String systemType = "MICROSOFT SQL SERVER";

        boolean isExcel = creationName.toUpperCase().contains("EXCEL");

        // created from a cache transform
        isCache = creationName.toUpperCase().contains("CACHE");

        // Azure storage connection
        final boolean isAzureStorage = creationName.toUpperCase().contains("AZURESTORAGE");

        // Native type of the generated connection model
        String nativeType = creationName;

        // Azure storage and any creationName containing FILE start as file stores. Later branches
        // may still change storeType.
        if (isAzureStorage || creationName.contains("FILE"))
            storeType = 2;

        Element ConnectionManager_po = Util.getChildElementsFirst(reference, "DTS:ObjectData", "DTS:ConnectionManager");

        // Azure storage connection
        if (isAzureStorage) {
            ConnectionManager_po = Util.getChildElementsFirst(reference, "DTS:ObjectData", "AzureStorageConnectionManager");
        }

        // An Oracle connection with no ConnectionManager takes its string from the
        // OracleXMLPackage element.
        if  (null == ConnectionManager_po && creationName.toUpperCase().contains("MSORA")) {
            Element OraclePackage = Util.getChildElementsFirst(reference, "DTS:ObjectData", "OracleXMLPackage");
            connectionString = Util.getElementValue(OraclePackage, "OraConnectionString");
            connectionStringExpression = Util.findElementValue(reference,  "DTS:PropertyExpression", "DTS:Name", "ConnectionString");
        } else {
        if (ConnectionManager_po != null) {
            connectionString = Util.getSSISPropertyValue(ConnectionManager_po, "ConnectionString", "DTS:ConnectionString");

            // Fall back to the unprefixed ConnectionString property
            if (connectionString.isEmpty())
                connectionString = Util.getSSISPropertyValue(ConnectionManager_po, "ConnectionString", "ConnectionString");

            connectionStringExpression = Util.findElementValue(reference,  "DTS:PropertyExpression", "DTS:Name", "ConnectionString");

            // Every cache connection is renamed to the shared cache name. A UseFile value other
            // than empty or "0" marks it as a file cache.
            if (isCache) {
                name = TransformationProcessor.gsvCache;
                String useFile = Util.getSSISPropertyValue(ConnectionManager_po, "UseFile", "DTS:UseFile");
                if (!useFile.isEmpty() && !useFile.equals("0")) {
                    storeType = 2;
                    cacheFile = true;
                }
            }
        }
        }
        // The connection string for an azure storage connection is very different.
        if (isAzureStorage) {
            final String protocol = Util.parseConnectionString(connectionString, "DefaultEndpointsProtocol");
            final String storageEndPoint = Util.parseConnectionString(connectionString, "EndpointSuffix");
            hostName = String.format("%s://%s", protocol, storageEndPoint);
            connectionString = hostName;
            systemType = "FILE";
        } else if (isExcel) {
            // Only the Data Source path is kept as the connection string.
            connectionString = Util.parseConnectionString(connectionString, "Data Source");
            String conStrExpr = Util.findElementValue(reference,  "DTS:PropertyExpression", "DTS:Name", "ExcelFilePath");
            if (!conStrExpr.isEmpty()){
                connectionStringExpression = conStrExpr;
            }
            nativeType = "Excel"; // Flag
            storeType = 2;
            systemType = "FILE";
        }
        // ADO or ADO.Net connection
        else if (creationName.contains("OLEDB") || creationName.contains("ADO.NET") || creationName.contains("MSOLAP") || creationName.contains("ODBC") || creationName.contains("MSORA")) {
            final String driver = Util.parseConnectionString(connectionString, "Driver");
            if (!driver.isEmpty() && driver.contains("MySQL ODBC")) {
                systemType = "MYSQL";
                hostName = Util.parseConnectionString(connectionString, "SERVER");
                dbName = Util.parseConnectionString(connectionString, "DATABASE");
            } else {
                hostName = Util.parseConnectionString(connectionString, "Data Source");
                dbName = Util.parseConnectionString(connectionString, "Initial Catalog");
                dbNameExpression = Util.findElementValue(reference,  "DTS:PropertyExpression", "DTS:Name", "InitialCatalog");

                // When SERVER is present, the Data Source value is used as the database and SERVER
                // as the host.
                if (creationName.toUpperCase().startsWith("MSORA")) {
                    systemType = "ORACLE";
                    String server  = Util.parseConnectionString(connectionString, "SERVER");
                    if (!server.isEmpty()) {
                        dbName = hostName;
                        hostName = server;
                    }
                    // TODO: parse other oracle connection string parameters

                } else if (creationName.toUpperCase().startsWith("ODBC")) {
                    systemType = "ODBC";
                } else { // Not ODBC or MSORA
                    String provider = Util.parseConnectionString(connectionString, "Provider").toUpperCase();
                    // With no Provider, the system type stays SQL Server unless creationName names
                    // IBM.Data.DB2. An unrecognised provider also maps to SQL Server.
                    if (provider.isEmpty()) {
                        if (creationName.contains("IBM.Data.DB2")) {
                            systemType = "DB2/CS";
                        }
                    } else {
                        if (provider.contains("SQL")) {
                            systemType = "MICROSOFT SQL SERVER";
                        } else if (provider.contains("ODBC")) {
                            systemType = "ODBC";
                        } else if (provider.contains("ORA")) {
                            systemType = "ORACLE";
                        } else if (provider.contains("DB2") || provider.contains("IBMDA")) {
                            systemType = "DB2/CS";
                        } else {
                            systemType = "MICROSOFT SQL SERVER";
                        }

                    }
                }
            }
        } else if (creationName.contains("FLATFILE")) {
            hostName = "LocalHost";
            // For a flat file, the full path is the database name.
            dbName = connectionString;
            systemType = "FILE";
        }

        // file connection
        else if (creationName.contains("FILE") || storeType == 2) {
            if (!connectionString.isEmpty()) {
                try {
                    hostName = "LocalHost";
                    // The parent directory is the database name, e.g. "C:\data\in.csv" gives
                    // "C:\data". A path with no directory part gives null, which ends up as
                    // "Unknown" below.
                    String parent = new File(connectionString).getParent();
                    dbName = parent == null ? "" : parent;
                } catch (Exception ex) {
                    MBC_SSISDX.DEBUG_MSG.log(ex, new Object[]{"Failed to get parent path for ConnectionString \"" + connectionString + "\""});
                }
                systemType = "FILE";
            }
        } else {
            hostName = "Unknown";
            dbName = "Unknown";
        }

        // File based connections stored within cache, ex: when mapping with a cache that merges a flat file and a sql server table
        if (isCache) {
            // Without a folder, the suffix below is appended to whatever dbName the branches above
            // set, not to an empty string.
            if (folder != null) {
                dbName = "[" + folder.getName() + "].";
            }

            // A cache that stores its data in a file is modelled as a SQL Server store, with
            // "[folder].[file]" as its database. The storeType reset happens here, but cacheFile
            // stays true, and getDbName(String) relies on that.
            if (storeType == 2) {
                dbName += "[" + connectionString + "]";
                storeType = 0;
                systemType = "MICROSOFT SQL SERVER";
            } else dbName += objectName;
        }

        // Empty host and database names are stored as "Unknown", never as empty strings.
        hostName = hostName.isEmpty() ? "Unknown" : hostName;
        dbName = dbName.isEmpty() ? "Unknown" : dbName;

        // Content is only built when the name is non-empty; otherwise content stays null. The name
        // passes the connection string as storeName, so a file store, unless it is a cache, is
        // named by its connection string.
        if (!name.isEmpty()) {
            // A file store connection that is already known uses the connection name as database name
            if(storeType==2 && !isCache && MIRBridgeLib.getStoreConnection(MIRBridgeLib.getConnectionNamespace(new MIRDiModel(), connectionString, null))!=null)
                dbName=name;
            name = formatConnectionName(packageName, connectionString, "");
            content = Util.getConnectionModel(name, systemType, storeType, nativeType);
            content.setDescription(description);
            content.setAuthor(dbName);
            content.getModel().setComment(connectionString);
            content.getModel().setStereotype(dbName);
            content.getModel().setDescription(description);
        }

        // These two calls must follow the content assignment, because both check the store type of
        // the content model. When content is null, they yield a default delimited descriptor and
        // no data set.
        fileDescriptor = createDescriptor(reference);
        fileDataSet = createFileDataSet(reference);
    }


    private MIRFlatFileDescriptor createFlatFileDescriptor(Element descriptorInfo) {
        MIRFlatFileDescriptor fileDescriptor = null;
        String fileFormat = Util.getSSISPropertyValueOrDefault(descriptorInfo, "Format", null);
        // A missing Format, or "Delimited" in any case, gives a delimited descriptor. Any other
        // value gives fixed width.
        if ((fileFormat!=null) && !fileFormat.equalsIgnoreCase("Delimited")) {
            fileDescriptor = new MIRFixedWidthFileDescriptor();
        } else {
            fileDescriptor = new MIRDelimitedFileDescriptor();
        }

        fileDescriptor.setCodePage(Util.getSSISPropertyValue(descriptorInfo, "CodePage"));
        fileDescriptor.setFirstRowsToSkip(Util.getInt(Util.getSSISPropertyValue(descriptorInfo, "DataRowsToSkip")));
        // The delimiter comes from the first flat file column only. CR, LF and TAB codes are
        // swapped for symbols before the hex conversion, so "_x000D__x000A_" becomes "{CR}{LF}"
        // and is not converted.
        if (fileDescriptor.isInstanceOf((short) 325)) {
            Element FlatFileColumn_po = Util.getSSISElementsFirst(descriptorInfo, "DTS:FlatFileColumns",  "DTS:FlatFileColumn");
            MIRDelimitedFileDescriptor delimitedFileDescriptor = (MIRDelimitedFileDescriptor) fileDescriptor;
            if (FlatFileColumn_po != null) {
                // replace character codes by a symbol
                delimitedFileDescriptor.setDelimiter(Util.convertHexToString(Util.getSSISPropertyValue(FlatFileColumn_po, "ColumnDelimiter").replaceAll("_x000D_", "{CR}").replaceAll("_x000A_", "{LF}").replaceAll("_x0009_", "{TAB}")));
            }
        }
        return fileDescriptor;
    }

    public static class ConnectionProperties {
        public String alias;
        public String defaultPath;
        public String defaultSchema;
    }
    /**
     * Shared by all connections, with keys compared case-insensitively, so "DW" and "dw" map to
     * one entry.
     */
    static Map<String,ConnectionProperties> aliasConnectionNames = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Creates and registers an empty entry on first lookup, so this never returns null.
	 */
	static ConnectionProperties getConnectionProperties(String connAlias) {
        ConnectionProperties p = aliasConnectionNames.get(connAlias);
        if (p == null){
            p = new ConnectionProperties();
            aliasConnectionNames.put(connAlias, p);
        }

        return p;
    }
}
