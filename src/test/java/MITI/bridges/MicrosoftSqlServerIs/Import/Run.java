package MITI.bridges.MicrosoftSqlServerIs.Import;

import MITI.MIRException;
import MITI.bridges.javabridge.BridgeOptions;
import MITI.messages.MIRMicrosoftSqlServerIs.MBC_SSISDX;
import MITI.sdk.mix.MIRMixManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** One run of the bridge as its host does it: the written model, and what was logged. */
class Run {
	final Document model;
	final String log;

	private Run(Document model, String log) {
		this.model = model;
		this.log = log;
	}

	/** A test input under src/test/resources/ssis. */
	static Path input(String name) {
		// The path is relative to the working directory, so tests must run from the project root.
		return Paths.get("src/test/resources/ssis", name).toAbsolutePath();
	}

	/** Runs the bridge on a file or folder; options are key, value pairs of MBC_SSISDX keys. */
	static Run of(Path input, String... options) throws Exception {
		BridgeOptions bridgeOptions = new BridgeOptions();
		// A folder is given as the directory option, and anything else as the file option.
		bridgeOptions.setValue(input.toFile().isDirectory() ? MBC_SSISDX.BP_DIR_I : MBC_SSISDX.BP_FILE_I, input.toString());
		// Options must come in pairs: an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < options.length; i += 2) bridgeOptions.setValue(options[i], options[i + 1]);
		return of(bridgeOptions);
	}

	static Run of(BridgeOptions options) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// System.err belongs to the whole process, so runs must not overlap or their logs would
		// mix.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			new MicrosoftSqlServerIsImport().run(options, new MIRMixManager(out));
		}
		finally {
			// Restored even when the run throws, and the captured text is echoed so it still shows
			// in the test output.
			System.setErr(stderr);
			stderr.print(err.toString("UTF-8"));
		}
		// A written model that is not well-formed XML throws here, after stderr is restored.
		Document model = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
		// The log holds only stderr, because System.out is not captured.
		return new Run(model, err.toString("UTF-8"));
	}

	/** The message of the MIRException the run stops with. */
	static String error(BridgeOptions options) {
		try {
			of(options);
		}
		catch (MIRException e) {
			return e.getMessage();
		}
		catch (Exception e) {
			// Any other failure fails the test rather than passing as the expected error.
			throw new AssertionError(e);
		}
		// Reached only when the run ends without an exception.
		throw new AssertionError("no MIRException");
	}

	/** The elements of the written model that an XPath selects. */
	List<Element> all(String xpath) throws Exception {
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, model, XPathConstants.NODESET);
		List<Element> result = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) result.add((Element) nodes.item(i));
		return result;
	}

	/** The single element an XPath selects. */
	Element one(String xpath) throws Exception {
		List<Element> found = all(xpath);
		// Zero matches and several matches both fail, and the count goes in the message.
		if (found.size() != 1) throw new AssertionError(found.size() + " elements for " + xpath);
		return found.get(0);
	}

	/** The written element of that id. */
	Element byId(String id) throws Exception {
		// The id must not contain a single quote, because that would end the XPath literal.
		return one("//*[@id='" + id + "']");
	}
}
