// Stand-in for the maker's utility library: command line arguments and external processes.
package MITI.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Exec {
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	/** Parses "-name value", a lone "-flag" (empty value) and "NAME=value"; quoted values keep their spaces. */
	public static Map<String, String> getArguments(String args) {
		Map<String, String> result = new HashMap<>();
		Matcher m = TOKEN.matcher(args == null ? "" : args);
		String pending = null;
		while (m.find()) {
			String token = m.group(1) != null ? m.group(1) : m.group(2);
			boolean quoted = m.group(1) != null;
			if (!quoted && token.startsWith("-") && token.length() > 1) {
				if (pending != null) result.put(pending, "");
				pending = token;
			}
			else if (pending != null) {
				result.put(pending, token);
				pending = null;
			}
			else if (!quoted && token.indexOf('=') > 0) {
				result.put(token.substring(0, token.indexOf('=')), token.substring(token.indexOf('=') + 1));
			}
		}
		if (pending != null) result.put(pending, "");
		return result;
	}

	/** Runs the command and returns its exit code; what it prints goes to out and err. */
	public static int exec(String[] command, String[] environment, File directory, PrintStream out, PrintStream err, String encoding)
			throws IOException {
		ProcessBuilder builder = new ProcessBuilder(Arrays.asList(command)).directory(directory);
		if (environment != null) {
			for (String variable : environment) {
				int eq = variable.indexOf('=');
				builder.environment().put(variable.substring(0, eq), variable.substring(eq + 1));
			}
		}
		Process process = builder.start();
		Thread errors = new Thread(() -> copy(process.getErrorStream(), err));
		errors.start();
		copy(process.getInputStream(), out);
		try {
			errors.join();
			return process.waitFor();
		}
		catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	private static void copy(InputStream in, PrintStream out) {
		try {
			in.transferTo(out);
		}
		catch (IOException e) {
			out.println(e.getMessage());
		}
	}
}
