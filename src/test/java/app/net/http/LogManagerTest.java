/*
 * Checks that LogManager.print writes to System.out only after configure has put it in DEBUG mode.
 * Stdout is captured in a buffer while the action runs and then restored.
 */
package app.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogManagerTest
{
	private static String printed(Runnable action)
	{
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			action.run();
		}
		finally
		{
			// Restored in finally, so a failing action cannot leave later tests writing into the
			// buffer.
			System.setOut(original);
		}
		return out.toString();
	}

	@Test
	public void logsOnlyAfterConfigureInDebug()
	{
		try
		{
			assertEquals("", printed(() -> LogManager.print("before", new Exception())));
			LogManager.configure("app.net", LogManager.LogMode.RELEASE, LogManager.LogVisibility.SHOW);
			assertEquals("", printed(() -> LogManager.print("release", new Exception())));
			LogManager.configure("app.net", LogManager.LogMode.DEBUG, LogManager.LogVisibility.SHOW);
			String shown = printed(() -> LogManager.print("debug", new Exception()));
			assertTrue(shown.contains("Log : debug"));
			// The class name is printed relative to the configured prefix "app.net":
			// app.net.http.LogManagerTest becomes .http.LogManagerTest.
			assertTrue(shown.contains("ClassName : .http.LogManagerTest"));
		}
		finally
		{
			// configure is static state, so it is reset to RELEASE and HIDE for any test that runs
			// later.
			LogManager.configure("app.net", LogManager.LogMode.RELEASE, LogManager.LogVisibility.HIDE);
		}
	}
}
