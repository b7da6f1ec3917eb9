package MITI.bridges.MicrosoftSqlServerIs.Import;

public class MicrosoftSqlServerBridgeMIMBTask {
	public MicrosoftSqlServerBridgeMIMBTask(String server, String api, String packages, String mode, String outputDir) { throw new UnsupportedOperationException(); }
	public boolean call() { throw new UnsupportedOperationException(); }
}
