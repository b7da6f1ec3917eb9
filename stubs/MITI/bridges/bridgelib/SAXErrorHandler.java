// Stand-in for the maker's shared bridge library: logs XML parser warnings and stops on errors.
package MITI.bridges.bridgelib;

import MITI.util.log.MIRLogger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class SAXErrorHandler implements ErrorHandler {
	private final MIRLogger logger;

	public SAXErrorHandler(MIRLogger logger) {
		this.logger = logger;
	}

	public void warning(SAXParseException e) {
		logger.log(MIRLogger.WARNING, e.getMessage(), null);
	}

	public void error(SAXParseException e) throws SAXParseException {
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXParseException {
		throw e;
	}
}
