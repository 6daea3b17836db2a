/*
 * Shows the user's bean balance above a pager of tabs. initViews binds the pager to the tab strip
 * and then calls refreshUserInfo. refreshUserInfo first shows the balance stored in the settings
 * and then starts LoadBalanceTask. That task fetches the balance in the background and writes it
 * back to the settings, and showBalance reads the settings again on completion, so the label
 * always shows the settings value. A balance load still running is cancelled when the screen is
 * destroyed.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.api.ApiUrls;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.lolvideostation.exchange.DouHistoryFragment;
import com.lorririo.lolvideostation.exchange.EarnDouFragment;
import com.lorririo.lolvideostation.exchange.EarnHistoryFragment;
import com.lorririo.lolvideostation.exchange.ExchangeFragment;
import com.lorririo.widget.PagerSlidingTab;

import org.json.JSONObject;

/**
 * The bean screen (route vsyylol://money): the user's bean balance above a pager of four pages,
 * ways to earn, the exchange shop, redeemed cards and bean history.
 */
public class ActivityMoney extends BaseActivity {

	/**
	 * Bound in initViews, and showBalance must not run before that.
	 */
	private TextView balanceView;

	private class MoneyPagerAdapter extends FragmentPagerAdapter {
		private String[] titles;

		public MoneyPagerAdapter(FragmentManager fm) {
			super(fm);
			// The tab count comes from this string array, so a new tab needs both a title here and
			// a branch in getItem.
			titles = getResources().getStringArray(R.array.money_tabs);
		}

		@Override
		public Fragment getItem(int position) {
			// Every position past 2 falls through to DouHistoryFragment.
			if (position == 0) {
				return new EarnDouFragment();
			} else if (position == 1) {
				return new ExchangeFragment();
			} else if (position == 2) {
				return new EarnHistoryFragment();
			}
			return new DouHistoryFragment();
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

	/**
	 * Reads the balance from the server and stores it in the settings, where the exchange page
	 * checks prices against it.
	 */
	private class LoadBalanceTask extends BaseLoadTask {

		@Override
		protected void onPostExecute(LoadResult result) {
			// Runs for both results; after a failure it simply shows the stored balance again.
			showBalance();
		}

		@Override
		protected LoadResult doInBackground(Object... params) {
			try {
				String uuid = CommonUtils.getDeviceUuid();
				// The request is signed with the MD5 hex of the device id followed by the API key,
				// and the balance URL format takes the id and then the signature.
				String hex = CommonUtils.md5Hex(uuid + ApiUrls.getApiKey());
				String json = HttpUtils.get(ApiUrls.getApiHost() + String.format(ApiUrls.getDouBalanceApi(), uuid, hex));
				// An empty reply counts as failure; a reply without a data object or an integer
				// currency throws and also ends as FAILED.
				if (!TextUtils.isEmpty(json)) {
					JSONObject data = new JSONObject(json).getJSONObject("data");
					App.getSettings().setUserCurrency(data.getInt("currency"));
					return LoadResult.SUCCESS;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return LoadResult.FAILED;
		}
	}

	private void showBalance() {
		balanceView.setText(getString(R.string.money_balance, App.getSettings().getUserCurrency()));
	}

	/**
	 * Shows the stored balance at once and then the one the server returns.
	 */
	public void refreshUserInfo() {
		showBalance();
		new LoadBalanceTask().start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(R.layout.activity_money);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();

		initSubHeader();

		subTitleView.setText(R.string.money_title);
		subHeaderBack.setVisibility(View.VISIBLE);

		balanceView = (TextView) findViewById(R.id.money_balance);

		ViewPager pager = (ViewPager) findViewById(R.id.money_pager);
		pager.setAdapter(new MoneyPagerAdapter(getSupportFragmentManager()));
		PagerSlidingTab tabs = (PagerSlidingTab) findViewById(R.id.money_tabs);
		tabs.setViewPager(pager);

		// Called only after balanceView is bound, because showBalance writes to it at once.
		refreshUserInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTasks();
	}
}
