/*
 * Prefetches champion data in the background and caches the raw JSON in app settings. loadIfNeeded
 * starts one worker thread at a time. The worker takes the champion list from local categories or,
 * if there are none, downloads it. It then downloads strategy and equipment JSON for each champion
 * whose cached entry is still empty. The loading flag is shared between the caller and the worker,
 * and the worker clears it on each exit.
 */
package com.lorririo.lolvideostation.detail;

import android.text.TextUtils;

import com.lorririo.application.App;
import com.lorririo.api.ApiUrls;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.lolvideostation.HeroEquipFragment;
import com.lorririo.lolvideostation.HeroStrategyFragment;
import com.lorririo.model.Category;
import com.lorririo.model.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChampionDataLoader {
	private static ChampionDataLoader instance;
	private boolean loading = false;
	/**
	 * Responses are cached only after they parse, so a bad or empty download leaves the entry
	 * empty and is retried on the next run.
	 */
	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			List<Category> champs = JsonUtils.parseCategories("all");
			// The raw list JSON is stored only when it yields at least one champion. An empty or
			// unparsable list ends the run.
			if (champs == null || champs.size() == 0) {
				String json = HttpUtils.get(ApiUrls.getChampionListUrl());
				champs = parseChampionList(json);
				if (champs == null || champs.size() == 0) {
					loading = false;
					return;
				}
				App.getSettings().setFreeHero(json);
			}

			for (Category c : champs) {
				String url, json;
				// load strategy
				if (TextUtils.isEmpty(App.getSettings().getFreeHeroDetail(c.enName))) {
					url = String.format(ApiUrls.getStrategyUrlFormat(), c.enName);
					json = HttpUtils.get(url);
					if (HeroStrategyFragment.parseStrategy(json, c.enName) != null) {
						App.getSettings().setFreeHeroDetail(c.enName, json);
					}
				}

				// load equip
				if (TextUtils.isEmpty(App.getSettings().getFreeHeroEquip(c.enName))) {
					url = String.format(
							ApiUrls.getEquipUrlFormat(), c.enName);
					json = HttpUtils.get(url);
					if (HeroEquipFragment.parseEquip(json) != null) {
						App.getSettings().setFreeHeroEquip(c.enName, json);
					}
				}
			}
			loading = false;
		}
	};

	private ChampionDataLoader() {
	}

	public static ChampionDataLoader getInstance() {
		if (instance == null) {
			instance = new ChampionDataLoader();
		}
		return instance;
	}

	/**
	 * Expects an object with an "all" array whose entries each carry enName, cnName and title. A
	 * single missing key makes the whole parse return null, while an empty array gives an empty
	 * list.
	 */
	private List<Category> parseChampionList(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}

		try {
			JSONObject champs = new JSONObject(json);
			JSONArray categoryArray = champs.getJSONArray("all");
			List<Category> categories = new ArrayList<Category>();
			for (int i = 0; i < categoryArray.length(); i++) {
				Category category = new Category();
				JSONObject jo = categoryArray.optJSONObject(i);

				category.enName = jo.getString("enName");
				category.cnName = jo.getString("cnName");
				category.title = jo.getString("title");
				categories.add(category);
			}
			return categories;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void loadIfNeeded() {
		// Runs only for platform type 1, only when no run is active, and only when the network
		// type is not negative.
		if (App.getInstance().getPlatformType() != 1) {
			return;
		}
		if (loading) {
			return;
		}
		if (CommonUtils.getNetworkType() < 0) {
			return;
		}
		loading = true;
		new Thread(loadRunnable).start();
	}
}
