package kr.go.quaretix.community.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimerControllerTest
{
	private static int firings(TimerController.SensingMode mode) throws InterruptedException
	{
		AtomicInteger count = new AtomicInteger();
		TimerController timer = new TimerController().setMode(mode);
		timer.setListener(count::incrementAndGet);
		timer.startSensing(50);
		timer.startSensing(50);
		Thread.sleep(400);
		return count.get();
	}

	@Test
	public void onlyOneCancelsTheEarlierTimerAndAllKeepsBoth() throws InterruptedException
	{
		assertEquals(1, firings(TimerController.SensingMode.ONLY_ONE));
		assertEquals(2, firings(TimerController.SensingMode.ALL));
	}
}
