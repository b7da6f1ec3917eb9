// Stand-in for the host's model store: writes each content it is handed, with its model, and at last the
// directory structure, as XML to the stream its creator gives, at the moment it is handed.
// One element per object with its attributes, owned objects nested, references as ids.
package MITI.sdk.mix;

import MITI.MIRException;
import MITI.sdk.MIRContent;
import MITI.sdk.MIRDirectoryStructureModel;
import MITI.sdk.MIRObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

public class MIRMixManager {
	private final Writer out;
	private boolean started;

	public MIRMixManager(OutputStream out) {
		this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
	}

	public void saveModel(MIRContent content) throws MIRException {
		write(content, "");
	}

	public void savePartialModel(MIRContent content) throws MIRException {
		write(content, "");
	}

	/** Writes the directory structure and closes the document. */
	public void saveDirectoryStructure(MIRDirectoryStructureModel model) throws MIRException {
		write(model, "</Mix>\n");
	}

	private void write(MIRObject object, String end) throws MIRException {
		try {
			if (!started) out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Mix>\n");
			started = true;
			StringBuilder xml = new StringBuilder();
			append(xml, object, "  ");
			out.write(xml.append(end).toString());
			out.flush();
		}
		catch (IOException e) {
			throw new MIRException(e);
		}
	}

	private static void append(StringBuilder xml, MIRObject object, String indent) {
		xml.append(indent).append('<').append(object.getTypeName()).append(" id=\"").append(object.getId()).append('"');
		for (Map.Entry<String, Object> value : object.getValues().entrySet()) {
			String text = String.valueOf(value.getValue());
			if (!text.isEmpty()) xml.append(' ').append(value.getKey()).append("=\"").append(escape(text)).append('"');
		}
		for (Map.Entry<String, MIRObject.MIRSet<MIRObject>> reference : object.getReferences().entrySet()) {
			if (reference.getValue().isEmpty()) continue;
			xml.append(' ').append(reference.getKey()).append("=\"")
				.append(reference.getValue().stream().map(o -> String.valueOf(o.getId())).collect(Collectors.joining(" "))).append('"');
		}
		if (object.getOwnedObjects().isEmpty()) {
			xml.append("/>\n");
			return;
		}
		xml.append(">\n");
		for (MIRObject child : object.getOwnedObjects()) append(xml, child, indent + "  ");
		xml.append(indent).append("</").append(object.getTypeName()).append(">\n");
	}

	private static String escape(String text) {
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '&': escaped.append("&amp;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\n': escaped.append("&#10;"); break;
			case '\r': escaped.append("&#13;"); break;
			case '\t': escaped.append("&#9;"); break;
			default:
				if (c >= 0x20 || c == '\n') escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
