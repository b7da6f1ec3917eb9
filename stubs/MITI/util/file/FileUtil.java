// Stand-in for the maker's utility library: file constants.
package MITI.util.file;

public class FileUtil {
	public static final String UTF8 = "UTF-8";
}
