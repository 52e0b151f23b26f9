package kr.go.quaretix.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import kr.go.quaretix.community.config.ServerUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest
{
	private ViewerActivity viewer;
	private TouchImageView page;

	@Before
	public void startPortal() throws Exception
	{
		Portal.start();
	}

	/** Opens the viewer the way the portal's page does: through MainActivity.viewImage. */
	private ViewerActivity open(String path) throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main.getApplication()).getNextStartedActivity(); // the start screen
		main.viewImage("%EC%97%85%EB%AC%B4%20%EC%95%88%EB%82%B4.pdf", path, "pdf");
		Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(ServerUrls.baseUrl + path, intent.getStringExtra("FFILEPATH"));
		viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
		page = viewer.findViewById(R.id.touch_picture);
		return viewer;
	}

	private int shownWidth()
	{
		return page.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() : -1;
	}

	/** Page n of the stand-in's document is 60 + 10n pixels wide. */
	private void awaitPage(int n) throws Exception
	{
		Portal.await(() -> shownWidth() == 60 + 10 * n);
	}

	private String label()
	{
		return ((Button) viewer.findViewById(R.id.page_info_btn)).getText().toString();
	}

	private void awaitPageCount() throws Exception
	{
		awaitPage(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Portal.await(() -> label().equals("1/3"));
	}

	private void click(int id)
	{
		viewer.findViewById(id).performClick();
	}

	private Object field(String name) throws Exception
	{
		Field f = ViewerActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(viewer);
	}

	@Test
	public void opensWithNameAndFirstPageAndKeepsHash() throws Exception
	{
		open("/docs/manual");
		assertEquals("업무 안내.pdf", ((TextView) viewer.findViewById(R.id.doc_title)).getText().toString());
		awaitPage(1);
		assertEquals(16, ((String) field("fileHash")).length());
	}

	@Test
	public void unknownDocumentShowsNoticeWhoseButtonClosesViewer() throws Exception
	{
		open("/docs/missing");
		Portal.await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("DOCUMENT NOT FOUND", ((TextView) notice.findViewById(R.id.noty_view)).getText().toString());
		notice.findViewById(R.id.noti_cancel_btn).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void pageInfoSetsTheCount() throws Exception
	{
		open("/docs/manual");
		awaitPageCount();
		assertEquals(3, field("totalPages"));
	}

	@Test
	public void pagingButtonsMoveAndStopAtTheEnds() throws Exception
	{
		open("/docs/manual");
		awaitPageCount();
		click(R.id.btn_prev_layout);
		assertEquals("첫 페이지입니다.", ShadowToast.getTextOfLatestToast());
		click(R.id.btn_next_layout);
		awaitPage(2);
		assertEquals("2/3", label());
		click(R.id.btn_end_layout);
		awaitPage(3);
		assertEquals("3/3", label());
		click(R.id.btn_next_layout);
		assertEquals("마지막 페이지입니다.", ShadowToast.getTextOfLatestToast());
		click(R.id.btn_first_layout);
		awaitPage(1);
		assertEquals("1/3", label());
		ShadowToast.reset();
		click(R.id.btn_first_layout);
		assertEquals("첫 페이지입니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageListLoadsThePickedPageAndCancelCloses() throws Exception
	{
		open("/docs/manual");
		awaitPageCount();
		click(R.id.page_info_btn);
		Dialog list = ShadowDialog.getLatestDialog();
		ListView rows = list.findViewById(R.id.page_list_view);
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("3 page", rows.getAdapter().getItem(2));
		shadowOf(rows).performItemClick(2);
		assertFalse(list.isShowing());
		awaitPage(3);
		click(R.id.page_info_btn);
		Dialog again = ShadowDialog.getLatestDialog();
		again.findViewById(R.id.page_list_cancel_btn).performClick();
		assertFalse(again.isShowing());
	}

	@Test
	public void tapsToggleBothBarsAndBackArrowCloses() throws Exception
	{
		open("/docs/manual");
		View top = viewer.findViewById(R.id.album_title_form);
		View bottom = viewer.findViewById(R.id.album_bottom_form);
		page.performClick();
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, bottom.getVisibility());
		click(R.id.body);
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());
		click(R.id.album_back_button);
		assertTrue(viewer.isFinishing());
		// a page-info request that was under way when the viewer closed
		viewer.new PageInfoTask().onPostExecute("FALSE");
		assertFalse(((Handler) field("handler")).hasMessages(0));
	}

	@Test
	public void resultOfAReplacedLoadIsDropped() throws Exception
	{
		open("/docs/manual");
		awaitPageCount();
		ViewerActivity.BitmapLoadTask first = (ViewerActivity.BitmapLoadTask) field("imageTask");
		click(R.id.btn_next_layout);
		first.onPostExecute(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
		assertTrue(page.getDrawable() instanceof ViewerActivity.ImageLoader.AsyncDrawable);
		awaitPage(2);
	}

	@Test
	public void skippingStreamReadsPastZeroSkipsAndStopsAtTheEnd() throws Exception
	{
		open("/docs/manual");
		InputStream stalling = new FilterInputStream(new ByteArrayInputStream("abcde".getBytes()))
		{
			@Override
			public long skip(long n)
			{
				return 0;
			}
		};
		ViewerActivity.BitmapLoadTask task = viewer.new BitmapLoadTask(null, page);
		InputStream skipping = task.new SkippingInputStream(stalling);
		assertEquals(3, skipping.skip(3));
		assertEquals('d', skipping.read());
		assertEquals(1, skipping.skip(10));
	}
}
