package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.drameto.snack.taker.ResourceTaker;

/** A card's detail page, opened from the feed: comments, report, deleting one's own card. */
@RunWith(RobolectricTestRunner.class)
public class CardDetailJobsTest {

	/** The detail page of the card showing the text in the feed's 最新 tab. */
	static Activity detail(MainFragmentActivity home, String text) {
		DiscoverJobsTest.tab(home, "最新");
		Flow.click(DiscoverJobsTest.row(home, text).findViewById(R.id.btnDetail));
		return Flow.next(home);
	}

	/** The restaurant page that the location tag of the card's picture opens (the picture drawn as the screen draws it). */
	static Activity restaurant(Activity detail) {
		View picture = detail.findViewById(R.id.imgDish);
		// The picture is drawn into a bitmap of its own size first, so it needs a nonzero width
		// and height or createBitmap throws.
		picture.draw(new Canvas(Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888)));
		// Both coordinates scale from the width, in integer steps with multiplication first: a
		// 720-wide picture is touched at (30, 660), a 1080-wide one at (45, 990).
		PostCardJobsTest.touch(picture, picture.getWidth() * 30 / 720, picture.getWidth() * 660 / 720);
		return Flow.next(detail);
	}

	@Test
	public void aCommentReachesTheBackendAndShowsAnEmptyOneIsNotSent() throws Exception {
		int card = DiscoverJobsTest.card(Flow.account("13812000011", "面馆常客"), "牛肉面够劲", "陶陶居(第十甫店)", "020");
		MainFragmentActivity home = Flow.signedIn("13812000010", "评论家");
		Activity detail = detail(home, "牛肉面够劲");

		Activity restaurant = restaurant(detail); // the picture's location tag opens the card's restaurant
		assertEquals(Flow.api("card", "card_id", card).getJSONObject("card").getString("poi_id"), restaurant.getIntent().getStringExtra("poi"));
		restaurant.finish();

		Flow.click(detail, R.id.btnPostComment);
		// The comment box must be open, with a height, before the empty send.
		assertTrue(detail.findViewById(R.id.edComment).getHeight() > 0);
		shadowOf(detail).setCurrentFocus(detail.getWindow().getCurrentFocus()); // Robolectric keeps its own idea of it
		Flow.click(detail, R.id.btnComment);
		// Sending an empty comment reaches no backend and closes the box.
		assertEquals(0, comments(card).length());
		assertFalse(detail.findViewById(R.id.layoutComment).isShown());

		Flow.click(detail, R.id.btnPostComment);
		Flow.type(detail, R.id.edComment, "汤头浓郁");
		shadowOf(detail).setCurrentFocus(detail.getWindow().getCurrentFocus());
		Flow.click(detail, R.id.btnComment);
		// A comment is sent in the background, so this waits until the backend lists it.
		Flow.waitFor(() -> comments(card).length() == 1);
		assertEquals("汤头浓郁", comments(card).getJSONObject(0).getString("content"));
		assertTrue(Flow.texts(detail.findViewById(R.id.layoutScore)).contains("汤头浓郁"));
	}

	@Test
	public void aReportOpensTheResultPageAndOnesOwnCardCanBeDeleted() throws Exception {
		int other = DiscoverJobsTest.card(Flow.account("13812000013", "广告号"), "全场五折快来", "点都德(惠福东路店)", "020");
		String me = Flow.account("13812000012", "举报人");
		int mine = DiscoverJobsTest.card(me, "我的早茶", "点都德(惠福东路店)", "020");
		MainFragmentActivity home = Flow.signedIn("13812000012", "举报人");

		Activity detail = detail(home, "全场五折快来");
		Flow.click(detail, R.id.btnMore);
		Flow.tap("举报");
		Activity report = Flow.next(detail);
		Flow.click(report, R.id.btnSend);
		assertTrue(Flow.dialog(), Flow.dialog().contains(report.getString(R.string.report_no_reason_popup)));
		Flow.tap(report.getString(R.string.ok));
		Flow.click(report, R.id.txtAD);
		Flow.click(report, R.id.btnSend);
		// After sending, the report screen finishes itself and opens the result page.
		Flow.waitFor(() -> report.isFinishing());
		assertEquals(ErrorResultActivity.class, Flow.next(report).getClass());
		detail.finish();

		Activity own = detail(home, "我的早茶");
		Flow.click(own, R.id.btnMore);
		Flow.tap("删除");
		Flow.tap(own.getString(R.string.text_yes));
		Flow.waitFor(() -> own.isFinishing());
		// the reported card is no longer shown to its reporter, the deleted one is gone
		assertTrue(refusal(other).contains("该卡片无法查看"));
		assertTrue(refusal(mine).contains("该卡片已被删除"));
	}

	/**
	 * api fails on any result code but 1, and its message holds the whole answer, so the refusal's
	 * text is read from the failure.
	 */
	private static String refusal(int card) {
		return assertThrows(AssertionError.class, () -> Flow.api("card", "card_id", card, "auth_token",
				ResourceTaker.userInfo.authToken)).getMessage();
	}

	/**
	 * Checked exceptions become AssertionError here, so this can run inside waitFor's
	 * BooleanSupplier.
	 */
	private static JSONArray comments(int card) {
		try {
			return Flow.api("card", "card_id", card).getJSONObject("card").getJSONArray("comments");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
