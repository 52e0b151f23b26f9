package kr.go.quaretix.community;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import kr.go.quaretix.community.config.ServerUrls;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** Starts the portal stand-in once, where portal.url points, and waits for the app's background work. */
public final class Portal
{
	private static PortalServer server;

	public static synchronized void start() throws IOException
	{
		if (server != null) return;
		try
		{
			server = new PortalServer(URI.create(ServerUrls.baseUrl).getPort(), new File("stubs/portal"));
		}
		catch (BindException alreadyServing)
		{
			// started by an earlier sandbox of this test run
		}
	}

	/** Runs the main looper until the condition holds (background threads post their results to it). */
	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}
}
