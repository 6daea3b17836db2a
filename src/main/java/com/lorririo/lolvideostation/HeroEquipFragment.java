/*
 * Shows one hero's recommended equipment build as four stage panels plus a summary header. The
 * build comes from a JSON array of candidate builds, and parseEquip keeps the one with the highest
 * combat value. Cached JSON is used when it parses; otherwise EquipLoadTask downloads, parses and
 * caches it. Results that arrive while the fragment is not resumed wait in pendingAction, and
 * onResume applies them, so views are only rebound while resumed.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.CommonUtils2;
import com.lorririo.common.HttpUtils;
import com.lorririo.lolvideostation.detail.EquipDataHolder;
import com.lorririo.lolvideostation.detail.EquipHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeroEquipFragment extends BaseFragment {
	public class EquipDetail {
		public String author;
		public String bad;
		public String chName;
		public String combat;	
		public String enName;	
		public String good;
		public String title;
		public String heroEnName;
	}
	
	/**
	 * Returns null for null or empty input. getString throws on any missing key, which ends the
	 * loop, and the best fully parsed entry so far is returned, or null if there is none. Ties
	 * keep the earlier entry because the comparison is strict: combat values 5, 8, 8 select the
	 * second entry.
	 */
	public static HeroEquipData parseEquip(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		
		HeroEquipData equipData = null;
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				HeroEquipData parsedData = new HeroEquipData();				
				parsedData.author = jsonObject.getString("author");
				parsedData.bad = jsonObject.getString("bad");
				parsedData.chName = jsonObject.getString("ch_name");
				parsedData.combat = jsonObject.getString("combat");
				parsedData.cost = jsonObject.getString("cost");
				parsedData.costNf = jsonObject.getString("cost_nf");
				parsedData.enName = jsonObject.getString("en_name");
				parsedData.endCz = jsonObject.getString("end_cz");
				parsedData.endExplain = jsonObject.getString("end_explain");
				parsedData.good = jsonObject.getString("good");
				parsedData.midCz = jsonObject.getString("mid_cz");
				parsedData.midExplain = jsonObject.getString("mid_explain");
				parsedData.nfCz = jsonObject.getString("nf_cz");
				parsedData.nfExplain = jsonObject.getString("nf_explain");
				parsedData.preCz = jsonObject.getString("pre_cz");
				parsedData.preExplain = jsonObject.getString("pre_explain");
				parsedData.skill = jsonObject.getString("skill");
				parsedData.title = jsonObject.getString("title");
				
				// Keep the entry with the highest combat rating
				if (equipData == null || CommonUtils2.parseInt(equipData.combat) < CommonUtils2.parseInt(parsedData.combat)) {
					equipData = parsedData;
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return equipData;
	}
	
	public class EquipItem {
		public String cz;
		public String enName;
		public String explain;
		public String skillText;
		public String title;
	}
	
	/**
	 * Raw fields of one build entry. Each is copied as a string from the snake-case JSON key of
	 * the same name, for example cost_nf into costNf.
	 */
	public static class HeroEquipData {
		public String author;
		public String bad;				
		
		public String chName;
		public String combat;	
		public String cost;
		public String costNf;
		
		public String enName;
		public String endCz;
		public String endExplain;
		
		public String good;		
		public String midCz;
		public String midExplain;
		public String nfCz;
		public String nfExplain;	
		public String preCz;
		public String preExplain;	
		public String skill;
		public String title;
	}
	
	private class EquipLoadTask extends BaseTask {
		private String equipUrlTemplate = ApiUrls.getEquipUrlFormat();
		
		@Override
		protected TaskResult doInBackground(Object... params) {			
			// enName fills the placeholder in the URL format. heroEquip is assigned even on
			// failure, so a failed download leaves it null. The raw JSON is cached only when it
			// parsed.
			String json = HttpUtils.get(String.format(equipUrlTemplate, enName));
			heroEquip = parseEquip(json);	
			if (heroEquip != null) {
				App.getInstance().saveCachedEquip(enName, json);
				return TaskResult.SUCCESS;
			} else {
				return TaskResult.FAILED;
			}			
		}
		
		@Override
		protected void onPostExecute(TaskResult result) {
			// Views are touched only while resumed; otherwise the action waits in pendingAction
			// for onResume.
			if (result == TaskResult.SUCCESS) {
				if (isResumed()) {
					reloadEquip();
				} else {
					pendingAction = ACTION_RELOAD;
				}
			} else {
				if (isResumed()) {
					showNetworkError();
				} else {
					pendingAction = ACTION_SHOW_NETWORK_ERROR;
				}				
			}
		}
	}
	
	/**
	 * Values for pendingAction; 0 means nothing is waiting.
	 */
	private static final int ACTION_RELOAD = 1;
	private static final int ACTION_SHOW_NETWORK_ERROR = 2;
	
	private EquipHolder avatarView;
	private List<EquipDataHolder> equipItemViews;
	
	private String enName = null;
	private HeroEquipData heroEquip;
	private int pendingAction = 0;
	
	private void bindEquipViews() {
		if (heroEquip == null) {
			return;
		}
		
		List<EquipItem> itemList = new ArrayList<EquipItem>();
		
		EquipItem equipItem0 = new EquipItem();
		equipItem0.title = getString(R.string.hero_equip_pre);
		equipItem0.explain = heroEquip.preExplain;
		equipItem0.cz = heroEquip.preCz;
		equipItem0.enName = enName;
		// The skill text is cut into three fixed slices: characters 0 to 10 for the first stage,
		// 12 to 22 for the second and 24 onward for the third, skipping positions 11 and 23. A
		// 30-character string yields two 11-character slices and a 6-character one. A 20-character
		// string fills only the first slice.
		if (heroEquip.skill != null && heroEquip.skill.length() > 11) {
			equipItem0.skillText = heroEquip.skill.substring(0, 11);
		} else {
			equipItem0.skillText = null;
		}		
		itemList.add(equipItem0);
		
		EquipItem equipItem1 = new EquipItem();
		equipItem1.title = getString(R.string.hero_equip_mid);
		equipItem1.explain = heroEquip.midExplain;
		equipItem1.cz = heroEquip.midCz;
		equipItem1.enName = enName;
		if (heroEquip.skill != null && heroEquip.skill.length() > 23) {			
			equipItem1.skillText = heroEquip.skill.substring(12, 23);
		} else {
			equipItem1.skillText = null;
		}		
		itemList.add(equipItem1);
		
		EquipItem equipItem2 = new EquipItem();
		// The last two titles take the cost strings as format arguments of their string resources,
		// and the fourth item never gets skill text.
		equipItem2.title = getString(R.string.hero_equip_end, heroEquip.cost);
		equipItem2.explain = heroEquip.endExplain;
		equipItem2.cz = heroEquip.endCz;
		equipItem2.enName = enName;
		if (heroEquip.skill != null && heroEquip.skill.length() > 24) {			
			equipItem2.skillText = heroEquip.skill.substring(24);
		} else {
			equipItem2.skillText = null;
		}		
		itemList.add(equipItem2);
		
		EquipItem equipItem3 = new EquipItem();
		equipItem3.title = getString(R.string.hero_equip_nf, heroEquip.costNf);
		equipItem3.explain = heroEquip.nfExplain;
		equipItem3.cz = heroEquip.nfCz;
		equipItem3.enName = enName;
		equipItem3.skillText = null;
		itemList.add(equipItem3);
		
		// Binds by index, so the four views made in createContentView must match these four items
		// in this order.
		for (int i = 0; i < equipItemViews.size(); i++) {
			equipItemViews.get(i).bind(itemList.get(i));
		}
		
		EquipDetail equipDetail = new EquipDetail();
		equipDetail.author = heroEquip.author;
		equipDetail.bad = heroEquip.bad;
		equipDetail.chName = heroEquip.chName;
		equipDetail.combat = heroEquip.combat;
		equipDetail.enName = heroEquip.enName;
		equipDetail.heroEnName = enName;
		equipDetail.good = heroEquip.good;
		equipDetail.title = heroEquip.title;
		avatarView.bind(equipDetail);
		
		
	}
	
	public static HeroEquipFragment newInstance(String enName) {
		HeroEquipFragment f = new HeroEquipFragment();
		Bundle bundle = new Bundle();
		bundle.putString("enName", enName);        
        f.setArguments(bundle);
        return f;
	}
	
	/**
	 * Clears pendingAction so that onResume does not repeat the rebind.
	 */
	private void reloadEquip() {		
		pendingAction = 0;
		bindEquipViews();	
	}
	
	private void showNetworkError() {
		pendingAction = 0;
		// The toast appears only when no cached JSON exists, so a user already seeing cached data
		// is not told. A network type of zero or more selects the result-failed message, and a
		// negative one selects the status-error message.
		if (TextUtils.isEmpty(App.getInstance().getCachedEquip(enName))) {
			CommonUtils.showToastResId(CommonUtils.getNetworkType() >= 0 ? 
					R.string.network_result_fail : R.string.network_status_error);
		}
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_hero_equip, container, false);
		
		// equipItemViews is created in onCreate and filled only here. createContentView runs once
		// per instance because BaseFragment keeps the root view, so the list holds exactly four
		// holders.
		equipItemViews.add(new EquipDataHolder(getActivity(), rootView.findViewById(R.id.hero_equip_data0)));
		equipItemViews.add(new EquipDataHolder(getActivity(), rootView.findViewById(R.id.hero_equip_data1)));
		equipItemViews.add(new EquipDataHolder(getActivity(), rootView.findViewById(R.id.hero_equip_data2)));
		equipItemViews.add(new EquipDataHolder(getActivity(), rootView.findViewById(R.id.hero_equip_data3)));
		
		avatarView = new EquipHolder(getActivity(), rootView.findViewById(R.id.hero_equip_avater));
		
		// A download starts only when the cache is missing or does not parse; cached data that
		// parses is shown without a refresh. The cache is set to an empty string first, so a
		// failed download leaves no unparseable text behind and showNetworkError shows its toast.
		heroEquip = parseEquip(App.getInstance().getCachedEquip(enName));
		if (heroEquip == null) {
			App.getInstance().saveCachedEquip(enName, "");
			new EquipLoadTask().execute();
		} else {			
			bindEquipViews();
		}		
		return rootView;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the arguments set by newInstance.
		enName = getArguments().getString("enName");
		equipItemViews = new ArrayList<EquipDataHolder>();		
	}
    
    @Override
    public void onDestroy() {
    	cancelCurrentTask();
        super.onDestroy();
    }
    
    @Override
    public void onResume() {	    	
        super.onResume();
        // Applies a result that arrived while the fragment was not resumed.
        if (pendingAction == ACTION_RELOAD) {
        	reloadEquip();
        } else if (pendingAction == ACTION_SHOW_NETWORK_ERROR) {
        	showNetworkError();
        }
    }
}
