/*
 * Holds the SSIS import bridge's option keys and its catalog of log messages, each a Message
 * pairing a MIRLogger level with a text whose %s slots stand for the arguments passed to log. The
 * export task and the design tree post-processor log through these constants, so a template's slot
 * count and order must match every call that uses it. The constants are grouped by level: errors,
 * warnings, information, then debug.
 */
package MITI.messages.MIRMicrosoftSqlServerIs;

import MITI.messages.Message;
import MITI.util.log.MIRLogger;

/**
 * Message catalog and option keys of the Microsoft SQL Server Integration Services import bridge.
 */
public class MBC_SSISDX {

	// Bridge options
	public static final String BP_FILE_I = "File";
	public static final String BP_DIR_I = "Directory";
	public static final String BP_PACKAGE_PASSWORD = "Package password";
	public static final String BP_VARIABLE_VALUES_FILE = "Variable values file";
	public static final String BP_MISCELLANEOUS = "Miscellaneous";

	// Errors
	public static final Message TOOL_INVALID_MANDATORY_OPTION = new Message(MIRLogger.ERROR, "The mandatory option %s is missing or invalid.");
	public static final Message ERR_NOT_SSIS_FILE = new Message(MIRLogger.ERROR, "The file '%s' is not a Microsoft SQL Server Integration Services package or packages file.");
	public static final Message ERROR_DECRYPT_WINDOWS_ONLY = new Message(MIRLogger.ERROR, "The package '%s' is encrypted: it can only be decrypted on Windows, with dtutil.exe.");
	public static final Message ERROR_CAN_NOT_DECRYPT = new Message(MIRLogger.ERROR, "Unable to decrypt the package '%s'.");
	/**
	 * Unlike ERROR_CAN_NOT_DECRYPT, this message and the next take no argument, so they name
	 * neither the package nor the dtutil.exe path.
	 */
	public static final Message ERROR_CAN_NOT_DECRYPT_MISSING_UTIL = new Message(MIRLogger.ERROR, "Unable to decrypt the package: dtutil.exe was not found.");
	public static final Message ERROR_CAN_NOT_DECRYPT_PATH_INVALID = new Message(MIRLogger.ERROR, "Unable to decrypt the package: the path to dtutil.exe given with -p is invalid.");
	/**
	 * A bare %s template passes the caller's text on unchanged at error level; the export task
	 * logs an IOException's message through it, and INFO_MSG does the same at info level with the
	 * export command's trimmed combined output.
	 */
	public static final Message ERROR_MSG = new Message(MIRLogger.ERROR, "%s");

	// Warnings
	public static final Message WARN_EMPTY_DIRECTORY = new Message(MIRLogger.WARNING, "The directory '%s' holds no package (.dtsx) file.");
	/**
	 * The slots are the name, the id, then the DTS id; MSG_LOADING_CONNECTION below puts the DTS
	 * id before the id, so the arguments for these two messages go in different orders.
	 */
	public static final Message WRN_CONNECTION_INVALID = new Message(MIRLogger.WARNING, "The connection '%s' (id %s, DTS id %s) is marked invalid.");
	public static final Message WRN_CONNECTION_STRING_IS_EMPTY = new Message(MIRLogger.WARNING, "The connection string of the connection '%s' is empty.");
	public static final Message WRN_FILEDESCRIPTOR_MISSING = new Message(MIRLogger.WARNING, "The file connection '%s' (id %s) has no file format description.");
	public static final Message WRN_MISSING_EXTERNAL_CONNECTION = new Message(MIRLogger.WARNING, "The connection '%s' is not defined in the package or beside it: an empty connection stands for it.");
	/**
	 * The design tree post-processor fills the slots with the last Package folder found along the
	 * model path (empty when there is none), the path's last segment, and the parse error's text.
	 */
	public static final Message WRN_NOT_PARSED = new Message(MIRLogger.WARNING, "Package '%s', task '%s': not parsed: %s");
	public static final Message WRN_UNSUPPORTED_DB_TYPE_IN_PARAMETERS = new Message(MIRLogger.WARNING, "The database type '%s' of the connection '%s' is not supported: the default database type is used.");

	// Information
	public static final Message INFO_MSG = new Message(MIRLogger.INFO, "%s");
	public static final Message INFO_CAN_NOT_DECRYPT_WITHUSERKEY = new Message(MIRLogger.INFO, "The package could not be decrypted with the user key: give the package password.");
	public static final Message MSG_PARSING_FILE = new Message(MIRLogger.INFO, "Parsing the file '%s'.");
	public static final Message MSG_PROCESSING_ENCRYPTED_FILE = new Message(MIRLogger.INFO, "Decrypting the package '%s'.");
	public static final Message MSG_PROCESSING_MODEL = new Message(MIRLogger.INFO, "Importing the package '%s'.");
	public static final Message MSG_PROCESSING_EXTERNAL_CONNECTION = new Message(MIRLogger.INFO, "Reading the external connection manager '%s'.");
	public static final Message MSG_LOADING_CONNECTION = new Message(MIRLogger.INFO, "Loading the connection '%s' (DTS id %s, id %s).");
	public static final Message MSG_LOADING_PROJECT = new Message(MIRLogger.INFO, "Loading the project '%s'.");
	public static final Message MSG_LOADING_REFERENCES = new Message(MIRLogger.INFO, "Loading the referenced packages '%s' from the server '%s'.");
	public static final Message MSG_READING_PROJECT_PARAMETERS = new Message(MIRLogger.INFO, "Reading the project parameters file '%s'.");
	public static final Message MSG_READING_VARIABLE_VALUES_FILE = new Message(MIRLogger.INFO, "Reading the variable values file '%s'.");
	/**
	 * There are three slots: the expression, the name of what it belongs to, and the value kept in
	 * its place.
	 */
	public static final Message MSG_EXPRESSION_NOT_EVALUATED = new Message(MIRLogger.INFO, "The expression %s of '%s' cannot be evaluated: the value %s is kept.");
	public static final Message MSG_PACKAGE_USED_VALUE = new Message(MIRLogger.INFO, "The package '%s' uses %s = %s.");
	public static final Message MSG_PROJECT_USED_VALUE = new Message(MIRLogger.INFO, "The project '%s' uses %s = %s.");

	// Debug
	public static final Message DEBUG_MSG = new Message(MIRLogger.DEBUG, "%s");
	/**
	 * Logged at MIRLogger.DEBUG, like the bare DEBUG_MSG pass-through above it, with the package
	 * name as its only slot.
	 */
	public static final Message DEBUG_DECRYPTED_FILE = new Message(MIRLogger.DEBUG, "The package '%s' was decrypted.");
}
