// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRMetadataOrigin extends MIRElement {
	public String getBridgeName() { return str("bridgeName"); }
	public void setBridgeName(String value) { set("bridgeName", value); }
	public void setFormatName(String value) { set("formatName", value); }
	public void setEncoding(String value) { set("encoding", value); }
	public void setSource(String value) { set("source", value); }
	public void setProfileId(int value) { set("profileId", value); }
}
