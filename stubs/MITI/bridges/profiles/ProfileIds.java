// Stand-in for the host's model profile ids: the ones of this bridge.
package MITI.bridges.profiles;

public class ProfileIds {
	public static final int MICROSOFT_SQL_SERVER_IS__PACKAGE = 1;
	public static final int MICROSOFT_SQL_SERVER_IS__CONTROL_FLOW = 2;
	public static final int MICROSOFT_SQL_SERVER_IS__DATA_FLOW_TASK = 3;
	public static final int MICROSOFT_SQL_SERVER_IS__EXECUTE_SQL_TASK = 4;
	public static final int MICROSOFT_SQL_SERVER_IS__BULK_INSERT_TASK = 5;
	public static final int MICROSOFT_SQL_SERVER_IS__SCRIPT_TASK = 6;
	public static final int MICROSOFT_SQL_SERVER_IS__EXECUTE_PROCESS_TASK = 7;
	public static final int MICROSOFT_SQL_SERVER_IS__SEND_MAIL_TASK = 8;
	public static final int MICROSOFT_SQL_SERVER_IS__CONNECTION = 9;
}
