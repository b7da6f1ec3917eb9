// Stand-in for the maker's data type library: turns SSIS data types into derived types of a data store system.
package MITI.bridges.datatypelib;

import MITI.MIRException;
import MITI.sdk.MIRDerivedType;

import java.util.List;
import java.util.Map;

public class MIRDataTypeConverter {
	/** The data store systems known, by upper case name. */
	private static final List<String> SYSTEMS = List.of("MICROSOFT SQL SERVER", "ORACLE", "MYSQL", "DB2/CS", "ODBC", "FILE", "FLAT FILE",
		"MICROSOFT SSIS");

	/** SSIS type: MIR data type, SQL Server type, ANSI SQL type; a length or scale is added where the type takes one. */
	private static final Map<String, String[]> TYPES = Map.ofEntries(
		Map.entry("bool", new String[] { "BOOLEAN", "bit", "BOOLEAN" }),
		Map.entry("i1", new String[] { "TINYINT", "smallint", "SMALLINT" }),
		Map.entry("ui1", new String[] { "TINYINT", "tinyint", "SMALLINT" }),
		Map.entry("i2", new String[] { "SMALLINT", "smallint", "SMALLINT" }),
		Map.entry("ui2", new String[] { "INTEGER", "int", "INTEGER" }),
		Map.entry("i4", new String[] { "INTEGER", "int", "INTEGER" }),
		Map.entry("ui4", new String[] { "BIGINT", "bigint", "BIGINT" }),
		Map.entry("i8", new String[] { "BIGINT", "bigint", "BIGINT" }),
		Map.entry("ui8", new String[] { "DECIMAL", "numeric", "DECIMAL" }),
		Map.entry("r4", new String[] { "FLOAT", "real", "REAL" }),
		Map.entry("r8", new String[] { "DOUBLE", "float", "DOUBLE PRECISION" }),
		Map.entry("cy", new String[] { "DECIMAL", "money", "DECIMAL" }),
		Map.entry("decimal", new String[] { "DECIMAL", "decimal", "DECIMAL" }),
		Map.entry("numeric", new String[] { "DECIMAL", "numeric", "NUMERIC" }),
		Map.entry("str", new String[] { "STRING", "varchar", "VARCHAR" }),
		Map.entry("wstr", new String[] { "STRING", "nvarchar", "NVARCHAR" }),
		Map.entry("text", new String[] { "TEXT", "text", "CLOB" }),
		Map.entry("ntext", new String[] { "TEXT", "ntext", "NCLOB" }),
		Map.entry("bytes", new String[] { "BINARY", "varbinary", "VARBINARY" }),
		Map.entry("image", new String[] { "BINARY", "image", "BLOB" }),
		Map.entry("guid", new String[] { "STRING", "uniqueidentifier", "CHAR" }),
		Map.entry("date", new String[] { "TIMESTAMP", "datetime", "TIMESTAMP" }),
		Map.entry("dbDate", new String[] { "DATE", "date", "DATE" }),
		Map.entry("dbTime", new String[] { "TIME", "time", "TIME" }),
		Map.entry("dbTime2", new String[] { "TIME", "time", "TIME" }),
		Map.entry("dbTimeStamp", new String[] { "TIMESTAMP", "datetime", "TIMESTAMP" }),
		Map.entry("dbTimeStamp2", new String[] { "TIMESTAMP", "datetime2", "TIMESTAMP" }),
		Map.entry("dbTimeStampoffset", new String[] { "TIMESTAMP", "datetimeoffset", "TIMESTAMP WITH TIME ZONE" }),
		Map.entry("file timestamp", new String[] { "TIMESTAMP", "datetime", "TIMESTAMP" }));

	private final MIRDataStoreVersion target;

	public MIRDataTypeConverter(MIRDataStoreVersion target, String sourceSystem) throws MIRException {
		if (findClosestImportVersion(target, sourceSystem) == null) {
			throw new MIRException("Unknown data store system '" + target.getSystemType() + "'.");
		}
		this.target = target;
	}

	/** The version itself when its system is known, else null; a version without system is refused. */
	public static MIRDataStoreVersion findClosestImportVersion(MIRDataStoreVersion version, String sourceSystem) throws MIRException {
		if (version.getSystemType() == null || version.getSystemType().isEmpty()) throw new MIRException("No data store system given.");
		return SYSTEMS.contains(version.getSystemType().toUpperCase()) ? version : null;
	}

	/** A derived type for the SSIS type, with the length and scale it takes; an unknown type stays as it is named. */
	public MIRDerivedType getImportType(String type, int length, int scale, String typeName) {
		String[] mapped = TYPES.getOrDefault(type, new String[] { "UNDEFINED", type, type });
		boolean sqlServer = target.getSystemType().equalsIgnoreCase("MICROSOFT SQL SERVER");
		String nativeType = sqlServer ? mapped[1] : mapped[2];
		if (length > 0 && (mapped[0].equals("STRING") || mapped[0].equals("BINARY"))) nativeType += "(" + length + ")";
		else if (mapped[0].equals("DECIMAL") && (length > 0 || scale > 0)) nativeType += "(" + length + "," + scale + ")";
		MIRDerivedType derived = new MIRDerivedType();
		derived.setName(nativeType);
		derived.setDataType(mapped[0]);
		derived.setNativeDataType(nativeType);
		derived.setLength(length);
		derived.setScale(scale);
		return derived;
	}
}
