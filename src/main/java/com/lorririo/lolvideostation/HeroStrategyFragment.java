/*
 * Shows a hero's stats, skills, partner lists and story, all read from one JSON object. On view
 * creation it binds any cached strategy JSON, then always starts StrategyLoadTask. That task
 * downloads the JSON, checks that it parses, caches it and calls bindStrategy again. bindStrategy
 * reparses the cache and fills eight view holders, and the progress bar gives way to the scroll
 * view only once a parse succeeds.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.lolvideostation.detail.AgainstHolder;
import com.lorririo.lolvideostation.detail.EmployHolder;
import com.lorririo.lolvideostation.detail.HateHeroesHolder;
import com.lorririo.lolvideostation.detail.HeroHolder;
import com.lorririo.lolvideostation.detail.LevelHolder;
import com.lorririo.lolvideostation.detail.LikeHeroesHolder;
import com.lorririo.lolvideostation.detail.SkillHolder2;
import com.lorririo.lolvideostation.detail.StoryHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeroStrategyFragment extends BaseFragment {
	/**
	 * One entry of the like or hate list: the partner hero's key and a text about the pairing,
	 * read from the JSON keys partner and des.
	 */
	public static class HeroPartner {
		public String description;
		public String enName;
	}
	
	/**
	 * Parsed hero record. Every public string is copied unchanged from the JSON key of the same
	 * name, while enName comes from the caller rather than the JSON.
	 */
	public static class HeroStrategyData {		
    	public String attackBase;
    	public String attackLevel;
    	public String armorBase;
    	public String armorLevel;
        public String criticalChanceBase;
    	public String criticalChanceLevel;
    	public String danceVideoPath;    	
    	public String description;
    	public String displayName;
    	public String enName;
    		
    	/**
    	 * The two partner lists are private and are created on first access through their getters,
    	 * so callers never get null.
    	 */
    	private List<HeroPartner> hateList;
    	public String healthBase;
    	
    	public String healthLevel;
    	public String healthRegenBase;
    	public String healthRegenLevel;
    	private List<HeroPartner> likeList;
    	public String magicResistBase;
    	public String magicResistLevel;
    	public String manaBase;
    	public String manaLevel;
    	public String manaRegenBase;
    	public String manaRegenLevel;
    	
    	public String moveSpeed;
    	public String name;
    	public String opponentTips;
    	public SkillInfo passive;
    	public String price;
    	public String range;
    	public String ratingAttack;
    	public String ratingDefense;
    	public String ratingDifficulty;
    	public String ratingMagic;
    	public String selectSoundPath;
    	
    	public SkillInfo skillE;
    	public SkillInfo skillQ;
    	public SkillInfo skillR;
    	public SkillInfo skillW;
    	public String tags;
    	public String tips;
    	public String title;    	
    	
    	public List<HeroPartner> getLikeList() {
    		if (likeList == null) {
    			likeList = new ArrayList<HeroPartner>();    			
    		}
    		return likeList;
    	}
    	    	
    	public List<HeroPartner> getHateList() {
    		if (hateList == null) {
    			hateList = new ArrayList<HeroPartner>();    			
    		}
    		return hateList;
    	}
	}
	
	/**
	 * Six strings copied from the same-named keys of one skill object; parseSkill fills all of
	 * them or throws.
	 */
	public static class SkillInfo {
    	public String name;
    	public String cost;
    	public String cooldown;
    	public String description;
    	public String range;
    	public String effect;
    }
	
	private class StrategyLoadTask extends BaseTask {
		private String responseJson = null;
		
		@Override
		protected TaskResult doInBackground(Object... params) {			
			// This parse only checks the response and its result is discarded. bindStrategy parses
			// again from the cache after onPostExecute saves it.
			responseJson = HttpUtils.get(String.format(ApiUrls.getHeroStrategyUrl(), enName));
			if (parseStrategy(responseJson, enName) != null) {
				return TaskResult.SUCCESS;
			} else {
				return TaskResult.FAILED;
			}			
		}
		
		@Override
		protected void onPostExecute(TaskResult result) {
			// The cache is written only after success, so a failed download leaves any earlier
			// cached JSON in place. The toast then appears only when there is no cached copy to
			// show.
			if (result == TaskResult.SUCCESS) {				
				App.getInstance().saveCachedStrategy(enName, responseJson);
				bindStrategy();
			} else {
				if (TextUtils.isEmpty(App.getInstance().getCachedStrategy(enName))) {
					CommonUtils.showToastResId(CommonUtils.getNetworkType() >= 0 ? R.string.network_result_fail : R.string.network_status_error);
				}			
			}
		}
	}
		
	private HeroStrategyData strategyData;
	
	private HeroHolder avatarView;
	private LevelHolder dataView;
	private SkillHolder2 skillView;
	private LikeHeroesHolder likeView;
	private HateHeroesHolder hateView;
	private EmployHolder employView;
	private AgainstHolder againstView;
	private StoryHolder storyView;
	private ProgressBar progressBar;
	private ScrollView scrollView;
		
	private String enName = null;
	
	/**
	 * getString throws on any missing key, so one incomplete skill makes the whole strategy parse
	 * return null.
	 */
	private static SkillInfo parseSkill(JSONObject jsonObject) throws JSONException {
		SkillInfo info = new SkillInfo();
		info.cooldown = jsonObject.getString("cooldown");
		info.cost = jsonObject.getString("cost");
		info.description = jsonObject.getString("description");
		info.effect = jsonObject.getString("effect");
		info.name = jsonObject.getString("name");
		info.range = jsonObject.getString("range");
		
		return info;
	}
	
	/**
	 * Stores the hero key under enName. onCreate reads it back, and it names the API request, the
	 * cache entry and the skill keys.
	 */
	public static HeroStrategyFragment newInstance(String enName) {
		HeroStrategyFragment f = new HeroStrategyFragment();
		Bundle bundle = new Bundle();
		bundle.putString("enName", enName);        
        f.setArguments(bundle);
        return f;
	}
	
	private void bindStrategy() {
		// Binding happens at most once per fragment. Once strategyData is set, later calls return
		// without rebinding, including the call after a fresh download.
		if (strategyData != null) {
			return;
		}
		
		strategyData = parseStrategy(App.getInstance().getCachedStrategy(enName), enName);
		if (strategyData != null) {
			progressBar.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
		} else {
			// An unparseable cache is cleared so that a failed download shows its toast. The
			// holders below are bound even then and receive null.
			App.getInstance().saveCachedStrategy(enName, "");
		}
		avatarView.bind(strategyData);
		dataView.bind(strategyData);
		skillView.bind(strategyData);
		likeView.bind(strategyData);
		hateView.bind(strategyData);
		employView.bind(strategyData);
		againstView.bind(strategyData);
		storyView.bind(strategyData);
	}
	
	/**
	 * Appends to the given list without clearing it. For a non-object element optJSONObject gives
	 * null, and the resulting exception makes parseStrategy return null.
	 */
	private static void parsePartners(List<HeroPartner> partners, JSONArray jsonArray) throws JSONException {
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject partnerObj = jsonArray.optJSONObject(i);
			HeroPartner info = new HeroPartner();		
			info.description = partnerObj.getString("des");
			info.enName = partnerObj.getString("partner");
			partners.add(info);
		}
	}
	
	/**
	 * All or nothing: any missing key, wrong type or malformed JSON is caught and yields null, as
	 * does null or empty input. The five skills sit under keys built from the champion name and a
	 * suffix. For example, the name Foo gives Foo_B for the passive, and Foo_Q, Foo_W, Foo_E and
	 * Foo_R for the others.
	 */
	public static HeroStrategyData parseStrategy(String data, String championName) {
		if (TextUtils.isEmpty(data)) {
			return null;
		}
		
		try {
			HeroStrategyData heroInfo = new HeroStrategyData();
			heroInfo.enName = championName;
			JSONObject jsonObject = new JSONObject(data);			
			
			heroInfo.passive = parseSkill(jsonObject.getJSONObject(championName + "_B"));
			heroInfo.skillE = parseSkill(jsonObject.getJSONObject(championName + "_E"));
			heroInfo.skillQ = parseSkill(jsonObject.getJSONObject(championName + "_Q"));
			heroInfo.skillR = parseSkill(jsonObject.getJSONObject(championName + "_R"));
			heroInfo.skillW = parseSkill(jsonObject.getJSONObject(championName + "_W"));
			
			heroInfo.armorBase = jsonObject.getString("armorBase");
			heroInfo.armorLevel = jsonObject.getString("armorLevel");
			heroInfo.attackBase = jsonObject.getString("attackBase");
			heroInfo.attackLevel = jsonObject.getString("attackLevel");
			heroInfo.criticalChanceBase = jsonObject.getString("criticalChanceBase");
			heroInfo.criticalChanceLevel = jsonObject.getString("criticalChanceLevel");
			heroInfo.danceVideoPath = jsonObject.getString("danceVideoPath");				
			
			heroInfo.description = jsonObject.getString("description");
			heroInfo.displayName = jsonObject.getString("displayName");				
			
			// hate and like must be JSON arrays; each element becomes one HeroPartner.
			parsePartners(heroInfo.getHateList(), jsonObject.getJSONArray("hate"));		
						
			heroInfo.healthBase = jsonObject.getString("healthBase");			
			heroInfo.healthLevel = jsonObject.getString("healthLevel");
			
			heroInfo.healthRegenBase = jsonObject.getString("healthRegenBase");
			heroInfo.healthRegenLevel = jsonObject.getString("healthRegenLevel");				
			
			parsePartners(heroInfo.getLikeList(), jsonObject.getJSONArray("like"));		
					
			heroInfo.magicResistBase = jsonObject.getString("magicResistBase");
			heroInfo.magicResistLevel = jsonObject.getString("magicResistLevel");
			heroInfo.manaBase = jsonObject.getString("manaBase");
			heroInfo.manaLevel = jsonObject.getString("manaLevel");
			heroInfo.manaRegenBase = jsonObject.getString("manaRegenBase");
			heroInfo.manaRegenLevel = jsonObject.getString("manaRegenLevel");
			
			heroInfo.moveSpeed = jsonObject.getString("moveSpeed");
			heroInfo.name = jsonObject.getString("name");
			heroInfo.opponentTips = jsonObject.getString("opponentTips");
			heroInfo.price = jsonObject.getString("price");
			heroInfo.range = jsonObject.getString("range");
			heroInfo.ratingAttack = jsonObject.getString("ratingAttack");
			heroInfo.ratingDefense = jsonObject.getString("ratingDefense");
			heroInfo.ratingDifficulty = jsonObject.getString("ratingDifficulty");
			heroInfo.ratingMagic = jsonObject.getString("ratingMagic");
			heroInfo.selectSoundPath = jsonObject.getString("selectSoundPath");
			heroInfo.tags = jsonObject.getString("tags");
			heroInfo.tips = jsonObject.getString("tips");
			heroInfo.title = jsonObject.getString("title");
			
			return heroInfo;
		} 
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_hero_strategy, container, false);
		progressBar = (ProgressBar)rootView.findViewById(R.id.hero_detail_progress);
		// Starts with the progress bar showing and the content hidden; bindStrategy swaps them
		// after a successful parse.
		progressBar.setVisibility(View.VISIBLE);
		scrollView = (ScrollView)rootView.findViewById(R.id.hero_detail_scroll);
		scrollView.setVisibility(View.GONE);
		
		avatarView = new HeroHolder(getActivity(), rootView.findViewById(R.id.hero_detail_avater));
		dataView = new LevelHolder(getActivity(), rootView.findViewById(R.id.hero_detail_data));
		skillView = new SkillHolder2(getActivity(), rootView.findViewById(R.id.hero_detail_skill));
		likeView = new LikeHeroesHolder(getActivity(), rootView.findViewById(R.id.hero_detail_like));
		hateView = new HateHeroesHolder(getActivity(), rootView.findViewById(R.id.hero_detail_hate));
		employView = new EmployHolder(getActivity(), rootView.findViewById(R.id.hero_detail_employ));		
		againstView = new AgainstHolder(getActivity(), rootView.findViewById(R.id.hero_detail_against));		
		storyView = new StoryHolder(getActivity(), rootView.findViewById(R.id.hero_detail_story));
		
		// The cached copy is shown first. The download below always runs, even when the cache was
		// bound.
		bindStrategy();
		
		new StrategyLoadTask().execute();
		
		return rootView;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the arguments set by newInstance.
		enName = getArguments().getString("enName");		
	}
    
    @Override
    public void onDestroy() {
    	cancelCurrentTask();
        super.onDestroy();
    }
}
