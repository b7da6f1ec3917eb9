// Stand-in for the host's SSIS repository export command, for a server that can't be had here: it reads the
// named packages (\Folder\Name) from a local folder standing for the server's package store (the system property
// ssis.package.store), and writes main.xml, a packages XML (ExecutablePackages/Folder/Package/DTS:Executable),
// in the output folder. Arguments: -server SERVER -api VERSION -packages "P1;P2" -packages_xml OUTPUT_DIR.
// A package missing from the store is reported and makes the export fail (exit code 1, no main.xml).
package MITI.mimb;

import MITI.util.Exec;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MicrosoftSqlServerRepositoryExport {

	public static void main(String[] args) throws Exception {
		Map<String, String> options = Exec.getArguments(String.join(" ", quote(args)));
		File store = new File(System.getProperty("ssis.package.store", "."));
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document main = builder.newDocument();
		Element root = main.createElement("ExecutablePackages");
		main.appendChild(root);
		for (String name : options.getOrDefault("-packages", "").split(";")) {
			String path = name.replace('\\', '/');
			String folder = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
			File file = new File(store, path + ".dtsx");
			if (!file.isFile()) {
				System.out.println("Package '" + name + "' not found on server '" + options.get("-server") + "'.");
				System.exit(1);
			}
			Element folderElement = main.createElement("Folder");
			folderElement.setAttribute("name", folder);
			Element packageElement = main.createElement("Package");
			packageElement.setAttribute("name", path.substring(path.lastIndexOf('/') + 1));
			packageElement.appendChild(main.importNode(builder.parse(file).getDocumentElement(), true));
			root.appendChild(folderElement).appendChild(packageElement);
			System.out.println("Exported package '" + name + "'.");
		}
		File out = new File(options.get("-packages_xml"), "main.xml");
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(main), new StreamResult(out));
	}

	private static String[] quote(String[] args) {
		String[] quoted = new String[args.length];
		for (int i = 0; i < args.length; i++) quoted[i] = args[i].contains(" ") ? "\"" + args[i] + "\"" : args[i];
		return quoted;
	}
}
