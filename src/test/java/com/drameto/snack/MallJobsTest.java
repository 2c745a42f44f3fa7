/*
 * Checks the points mall reached from the menu's mine section against the backend. One test earns
 * points by posting three cards, reads the balance and each gift's remaining-need text, submits a
 * redeem form, first without an address, and then checks the lowered balance and the redeem
 * history. The other reads the score and experience one card earns from the backend's records, and
 * checks the mall's points page and the level page quote those same numbers. The mall is reopened
 * from the same home activity, whose mine section stays open.
 */
package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.ListView;

/** The points mall from the mine section: a redeem, what a gift out of reach still needs. */
@RunWith(RobolectricTestRunner.class)
public class MallJobsTest {

	@Test
	public void redeemLowersThePointsAndShowsInTheHistoryAndAGiftOutOfReachSaysHowManyDays() throws Exception {
		String me = Flow.account("13813000031", "小美");
		for (String restaurant : new String[] {"甜品站", "面包房", "奶茶铺"})
			Flow.card(me, restaurant); // 3 x 2 points
		MainFragmentActivity home = Flow.signedIn("13813000031", "小美");
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_mine);
		Flow.click(home, R.id.scr_mine_mall);
		Activity mall = Flow.next(home);
		ListView gifts = (ListView) mall.findViewById(R.id.lvRedeem);
		// 6 is three cards at 2 points each.
		assertEquals("6\n", Flow.texts(mall.findViewById(R.id.txtPoints)));
		String rows = Flow.rows(gifts);
		// A gift costing 5 is within the balance of 6.
		assertTrue(rows, rows.contains("零食大礼包\n") && rows.contains("\n5\n真厉害，现在可以兑换这个礼品了哦！"));
		// The 200-point gift lacks 194 points, and at 2 points a day that is 97 days.
		assertTrue(rows, rows.contains("\n200\n每天晒美食，坚持97天即刻兑换"));

		Flow.click(Flow.row(gifts, 0).findViewById(R.id.imgItem));
		Activity gift = Flow.next(mall);
		Flow.click(gift, R.id.btnRedeem);
		Activity redeem = Flow.next(gift);
		Flow.type(redeem, R.id.etName, "小美");
		Flow.type(redeem, R.id.etPhone, "13813000031");
		// The address is still empty here, so the dialog asks for complete details, and 确定
		// dismisses it.
		Flow.click(redeem, R.id.btnSubmit);
		assertTrue(Flow.dialog(), Flow.dialog().contains("请输入完整用户信息"));
		Flow.tap("确定");
		Flow.type(redeem, R.id.etAddress, "上海市人民广场1号");
		Flow.click(redeem, R.id.btnSubmit);
		assertTrue(Flow.dialog(), Flow.dialog().contains("兑换成功"));

		Flow.click(home, R.id.scr_mine_mall);
		Activity again = Flow.next(home);
		// 6 minus the 5-point gift leaves 1.
		assertEquals("1\n", Flow.texts(again.findViewById(R.id.txtPoints)));
		Flow.click(again, R.id.btnRedeemHistory);
		Activity history = Flow.next(again);
		String records = Flow.texts(history.findViewById(R.id.rvRedeemHistory));
		// The record names the gift and its status, 等待发货.
		assertTrue(records, records.contains("零食大礼包") && records.contains("等待发货"));
	}

	@Test
	public void pointsAndLevelPagesStateTheRulesTheBackendApplies() throws Exception {
		String me = Flow.account("13813000032", "小丽");
		Flow.card(me, "粥铺");
		// Only one card was posted, so record 0 of each list is that card's.
		JSONObject score = Flow.api("score_records", "auth_token", me).getJSONArray("records").getJSONObject(0);
		JSONObject exp = Flow.api("exp_records", "auth_token", me).getJSONArray("records").getJSONObject(0);
		assertEquals("发布美食卡片", score.getString("reason"));
		MainFragmentActivity home = Flow.signedIn("13813000032", "小丽");
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_mine);
		Flow.click(home, R.id.scr_mine_mall);
		Activity mall = Flow.next(home);
		Flow.click(mall, R.id.btnPointsIntro);
		// This reads every text in the next screen's window.
		String points = Flow.texts(Flow.next(mall).getWindow().getDecorView());
		// The page must quote the score the backend actually gave.
		assertTrue(points, points.contains("发布一张美食卡片：积分+" + score.getInt("score")));
		Flow.click(home, R.id.scr_mine_level);
		String level = Flow.texts(Flow.next(home).getWindow().getDecorView());
		// The level page must also quote the experience gained and the band of Lv2.
		assertTrue(level, level.contains("发布一张美食卡片：经验+" + exp.getInt("score")) && level.contains("Lv2：50 - 299"));
	}
}
