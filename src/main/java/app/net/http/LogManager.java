/*
 * Wraps android.util.Log with a global on/off switch and an optional banner giving the file,
 * class, method and line where a supplied exception was created. configure must run first: until
 * then enabled is false and every call is dropped. The public shortcuts only choose a level and
 * pass it on to log.
 */
package app.net.http;

import android.util.Log;

public class LogManager {

	private static String tag = "LogManager";
	private static String version = "1.0.0";
	private static boolean enabled;
	private static boolean showDetails = true;
	private static String packageName = "Please set the option";

	/**
	 * Operating mode of LogManager.
	 */

	public enum LogMode {/* running-mode */
		DEBUG, RELEASE
	}

	public enum LogVisibility {/* info visibility */
		SHOW, HIDE
	}

	/**
	 * 
	 * Initializes LogManager operation
	 */
	public static void configure(String packageInfo, LogMode mode,
			LogVisibility info) {
		switch (mode) {
		case DEBUG:
			enabled = true;
			break;
		case RELEASE:
			enabled = false;
			break;
		default:
			break;
		}

		switch (info) {
		case SHOW:
			showDetails = true;
			break;
		case HIDE:
			showDetails = false;
			break;
		default:
			break;
		}

		// Used as the prefix removed from class names in the detailed output.
		packageName = packageInfo;

		String message = "//--------------------------------------\n" + tag
				+ " option\n" + "----------------------------------------\n"
				+ "version : " + version + "\nmode : " + mode + "\ninfo : "
				+ info
				+ "\n--------------------------------------//\n";
		System.out.println(message); // show status
	}

	/**
	 * Writes the message at the given level, with details of the
	 * exception's first stack frame when details are shown.
	 */
	private static void log(String message, int level, Exception e) {

		if (!enabled) {
			return;
		}

		if (showDetails) {
			// Frame 0 is where e was constructed, so a caller passes a new exception to report its
			// own position; e must not be null while details are shown.
			StackTraceElement traceElement = e.getStackTrace()[0];

			String fileName = traceElement.getFileName();
			String className = traceElement.getClassName();
			String methodName = traceElement.getMethodName();
			int line = traceElement.getLineNumber();

			// For example, "app.net.http.Foo" with the package "app.net.http" becomes ".Foo".
			className = className.replace(packageName, "");

			message = "//--------------------------------------\n"

					+ " " + tag + " v" + version + "\n"

					+ "----------------------------------------\n"

					+ "FileName : " + fileName + "\n"

					+ "PackageName : " + packageName + "\n"

					+ "ClassName : " + className + "\n"

					+ "MethodName : " + methodName + "\n"

					+ "Line : " + line + "\n"

					+ "Log : " + message + "\n"

					+ "--------------------------------------//\n";
		}

		switch (level) {
		case Log.DEBUG:
			Log.d(tag, message);
			break;
		case Log.ERROR:
			Log.e(tag, message);
			break;
		case Log.INFO:
			Log.i(tag, message);
			break;
		case Log.VERBOSE:
			Log.v(tag, message);
			break;
		case Log.WARN:
			Log.w(tag, message);
			break;
		// 100 and -100 bypass Logcat and write to standard error and standard output. print uses
		// -100, and unknown levels also go to standard output.
		case 100:
			System.err.println(message);
			break;
		case -100:
			System.out.println(message);
			break;

		default:
			System.out.println(message);
			break;
		}

	}

	// shortcuts
	public static void debug(String message, Exception e) {
		log(message, Log.DEBUG, e);
	}

	public static void info(String message, Exception e) {
		log(message, Log.INFO, e);
	}

	public static void warning(String message, Exception e) {
		log(message, Log.WARN, e);
	}

	public static void error(String message, Exception e) {
		log(message, Log.ERROR, e);
	}

	public static void print(String message, Exception e) {
		log(message, -100, e);
	}

}
