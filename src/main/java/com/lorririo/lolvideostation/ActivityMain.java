/*
 * Hosts the app's five main tabs, each backed by a fragment that is created on first selection and
 * then kept in the fragment manager. switchTab updates the button selection and the header.
 * switchFragment detaches the shown fragment before adding a new one or attaching a kept one, so
 * only one is attached at a time. onClick passes each tab tap through a double-tap check that
 * refreshes the current fragment before switching. initViews starts the app-wide services, selects
 * the home tab and may show the rating prompt; onDestroy stops those services and restarts
 * HttpCommands tasks only when isDownNotification is on.
 */
package com.lorririo.lolvideostation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.lorririo.ads.AdPolicy;
import com.lorririo.application.App;
import com.lorririo.common.CommonUtils;
import com.lorririo.cyberlink.DLNAManager;
import com.lorririo.http.HttpCommands;
import com.lorririo.model.ContentRepository;
import com.lorririo.lolvideostation.detail.ChampionDataLoader;
import com.lorririo.video.VideoManager;

public class ActivityMain extends BaseActivity implements View.OnClickListener {
	/**上次点击tab时间，双击tab进行刷新*/
	private long lastClickTime = 0;
	/**
	 * Time of the last back press that showed the exit toast; zero until the first one.
	 */
	private long lastBackPressTime = 0;
	
	private Button homeTab;
	private Button liveTab;
	private Button speakerTab;
	private Button userTab;
	private Button managerTab;
	
	/**
	 * The fragment now attached in main_root. It is null until the first switch and is what the
	 * next switch detaches.
	 */
	private Fragment currentFragment;
	
	private HomeFragment homeFragment;
	private LiveFragment liveFragment;
	private DiscoveryFragment speakerFragment;
	private UserFragment userFragment;
	private ManagerFragment managerFragment;
	
	/**
	 * initial adds a new fragment into main_root; otherwise the fragment is already in the manager
	 * and is only re-attached. Detaching keeps the instance in the manager for later reuse.
	 */
	private void switchFragment(Fragment fragment,boolean initial){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if(currentFragment != null){
			transaction.detach(currentFragment);
		}
		if(initial){
			transaction.add(R.id.main_root, fragment);
		}else{
			transaction.attach(fragment);
		}
		transaction.commitAllowingStateLoss();
		// Applies the transaction right away, so currentFragment matches what is attached when
		// this method returns.
		getSupportFragmentManager().executePendingTransactions();
		
		currentFragment = fragment;
	}
	
	private void switchTab(View tab){
		Fragment target = null;
		// Each branch returns early when its tab is already selected, so repeat taps change
		// nothing here. A kept fragment is attached and the branch returns before the tag line;
		// only a newly created fragment reaches the code after the chain. The header action view
		// is shown only for the home and speaker tabs.
		if(tab.getId() == R.id.tab_home){
			if(homeTab.isSelected()){
				return;
			}
			resetTabSelection();
			homeTab.setSelected(true);
			headerActionView.setVisibility(View.VISIBLE);
			headerBackView.setVisibility(View.GONE);
			mainHeader.setVisibility(View.VISIBLE);
			mainTitleView.setText(R.string.home_title);
			if(homeFragment == null){
				homeFragment = (HomeFragment)Fragment.instantiate(this, HomeFragment.class.getName());
				target = homeFragment;
			}else{
				target = homeFragment;
				switchFragment(target, false);
				return;
			}
		}else if(tab.getId() == R.id.tab_live){
			if(liveTab.isSelected()){
				return;
			}
			resetTabSelection();
			liveTab.setSelected(true);
			headerActionView.setVisibility(View.GONE);
			headerBackView.setVisibility(View.GONE);
			mainHeader.setVisibility(View.VISIBLE);
			mainTitleView.setText(R.string.live_title);
			if(liveFragment == null){
				liveFragment = (LiveFragment)Fragment.instantiate(this, LiveFragment.class.getName());
				target = liveFragment;
			}else{
				target = liveFragment;
				switchFragment(target, false);
				return;
			}
		}else if(tab.getId() == R.id.tab_speaker){
			if(speakerTab.isSelected()){
				return;
			}
			resetTabSelection();
			speakerTab.setSelected(true);
			headerActionView.setVisibility(View.VISIBLE);
			headerBackView.setVisibility(View.GONE);
			mainHeader.setVisibility(View.VISIBLE);
			mainTitleView.setText(R.string.speaker_title);
			if(speakerFragment == null){
				speakerFragment = (DiscoveryFragment)Fragment.instantiate(this, DiscoveryFragment.class.getName());
				target = speakerFragment;
			}else{
				target = speakerFragment;
				switchFragment(target, false);
				return;
			}
		}else if(tab.getId() == R.id.tab_user){
			if(userTab.isSelected()){
				return;
			}
			resetTabSelection();
			userTab.setSelected(true);
			headerActionView.setVisibility(View.GONE);
			headerBackView.setVisibility(View.GONE);
			mainHeader.setVisibility(View.VISIBLE);
			mainTitleView.setText(R.string.user_title);
			if(userFragment == null){
				userFragment = (UserFragment)Fragment.instantiate(this, UserFragment.class.getName());
				target = userFragment;
			}else{
				target = userFragment;
				switchFragment(target, false);
				return;
			}
		}else if(tab.getId() == R.id.tab_manager){
			if(managerTab.isSelected()){
				return;
			}
			resetTabSelection();
			managerTab.setSelected(true);
			headerActionView.setVisibility(View.GONE);
			headerBackView.setVisibility(View.GONE);
			mainHeader.setVisibility(View.VISIBLE);
			mainTitleView.setText(R.string.manager_title);
			if(managerFragment == null){
				managerFragment = (ManagerFragment)Fragment.instantiate(this, ManagerFragment.class.getName());
				target = managerFragment;
			}else{
				target = managerFragment;
				switchFragment(target, false);
				return;
			}
		}else{
			// An unknown view id leaves selection and fragments unchanged.
			return;
		}
		// The tab holds its fragment, for the double-tap refresh in onClick.
		tab.setTag(target);
		switchFragment(target, true);
	}
	
	private void resetTabSelection() {
		homeTab.setSelected(false);
		liveTab.setSelected(false);
		speakerTab.setSelected(false);
		userTab.setSelected(false);
		managerTab.setSelected(false);
	}
	
	/**
	 * Counts qualifying launches and asks for a store rating on a few of them. It does nothing
	 * with a negative network type or once isHaopingTips is true; otherwise it increments the
	 * stored count on every call.
	 */
	private void showRateDialog(){
		if(CommonUtils.getNetworkType() < 0){
			return;
		}
		
		if(App.getSettings().isHaopingTips()){
			return;
		}
		
		int rateCount = App.getSettings().getHaopingTimes();
		App.getSettings().setHaopingTimes(rateCount+1);
		
		// Compares the count read before the increment: a stored 5 is saved as 6 and the dialog
		// shows, so the prompt appears on the 6th, 21st and 41st qualifying launches.
		if(rateCount == 5 || rateCount == 20 || rateCount == 40){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.haoping_message);
			
			builder.setNegativeButton(R.string.haoping_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opening the store page sets isHaopingTips, so the prompt never returns. If
					// starting the activity throws, a toast shows and the flag stays false, as it
					// does for the other button, so later counts can prompt again.
					try {
						Uri uri = Uri.parse("market://details?id="+getPackageName());
						Intent goMarket = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(goMarket);
						App.getSettings().setHaopingTips(true);
					} catch (Exception e) {
						CommonUtils.showToastResId(R.string.fivestar_fail);
						App.getSettings().setHaopingTips(false);
					}
				}
			});
			builder.setPositiveButton(R.string.haoping_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					App.getSettings().setHaopingTips(false);
				}
			});
			// Not cancelable, so the user must pick one of the two buttons.
			builder.setCancelable(false);
			builder.create().show();
		}

	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		AdPolicy.initActivityAds(this);
		
		DLNAManager.startService(this);
		
		UpdateChecker.getInstance().checkUpdate(this, true);
		VideoManager.getInstance().startScan(true);
		ChampionDataLoader.getInstance().loadIfNeeded();
		
		tabBar.setVisibility(View.VISIBLE);
		
		userTab = (Button)findViewById(R.id.tab_user);
		userTab.setOnClickListener(this);
		homeTab = (Button)findViewById(R.id.tab_home);
		homeTab.setOnClickListener(this);
		liveTab = (Button)findViewById(R.id.tab_live);
		liveTab.setOnClickListener(this);
		speakerTab = (Button)findViewById(R.id.tab_speaker);
		speakerTab.setOnClickListener(this);
		managerTab = (Button)findViewById(R.id.tab_manager);
		managerTab.setOnClickListener(this);
		
		// Home is selected first; because no fragment exists yet, this adds HomeFragment and
		// stores it as the home tab's tag.
		switchTab(homeTab);
		
		showRateDialog();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(R.layout.activity_main);
		super.onCreate(savedInstanceState);
	}

	@Override
    public void onBackPressed(){
        // Exit needs two presses within 2000 ms. A press more than 2000 ms after the last recorded
        // one only records its time and shows a toast. Example: presses at 10000 and 11500 exit on
        // the second, while presses at 10000 and 12500 show the toast again.
        long currentTime = System.currentTimeMillis();
        if(currentTime-lastBackPressTime > 2000){
        	lastBackPressTime=currentTime;
    		CommonUtils.showToastResId(R.string.want_exit_app_tips);
        	return;
        }
        else{
                super.onBackPressed();
        } }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdPolicy.releaseActivityAds(this);
		
		DLNAManager.stopService(this);
		ContentRepository.getInstance().reset();
		// Stops every HttpCommands task, then starts them again only when isDownNotification is
		// on.
		HttpCommands.stopAll();
		
		if(App.getSettings().isDownNotification()){
			HttpCommands.startAll();
		}
	}

	@Override
	public void onClick(View v) {
		// A tap on the already selected tab within 500 ms of the previous tap calls onUserVisible
		// on the fragment stored in that tab's tag. Taps on other tabs also record their time, so
		// a quick second tap on a tab just switched to also counts.
		long cTime = System.currentTimeMillis();
		if(v.isSelected()){
			if(cTime - lastClickTime < 500){
				if(v.getTag()!=null && v.getTag() instanceof BaseFragment){
					((BaseFragment)v.getTag()).onUserVisible();
				}
				// Zeroing the stored time stops a third quick tap from refreshing again: taps at
				// 1000 and 1300 refresh, and a tap at 1500 is then 1500 ms from 0.
				cTime = 0;
			}
		}
		lastClickTime=cTime;
		// For a selected tab switchTab returns at once, so a double tap only refreshes.
		switchTab(v);
	}
}
