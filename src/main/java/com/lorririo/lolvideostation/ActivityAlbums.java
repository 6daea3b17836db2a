/*
 * Reads the AlbumPictures extra and pages through its picture list. FragmentStatePagerAdapter
 * destroys pages once they are off screen and keeps only their saved state, so a long album does
 * not hold every fragment.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.lorririo.model.AlbumPictures;

import java.util.List;

/**
 * Full-screen viewer of one album: a pager with one AlbumFragment per picture URL of the "albums"
 * extra. A tap on a picture closes it (AlbumFragment).
 */
public class ActivityAlbums extends com.lorririo.application.BaseActivity {

	private class AlbumPagerAdapter extends FragmentStatePagerAdapter {
		private List<String> pictures;

		public AlbumPagerAdapter(FragmentManager fm, List<String> pictures) {
			super(fm);
			this.pictures = pictures;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns a new fragment for each call; the pager calls getItem only when it needs a
			// page it does not already hold.
			return AlbumFragment.newInstance(pictures.get(position));
		}

		@Override
		public int getCount() {
			// The count follows the list passed in, so an empty list shows no pages.
			return pictures.size();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_albums);

		// The extra is required: getPictures() is called on it with no null check.
		AlbumPictures albumPictures = (AlbumPictures) getIntent().getSerializableExtra("albums");
		ViewPager pager = (ViewPager) findViewById(R.id.albums_pager);
		pager.setAdapter(new AlbumPagerAdapter(getSupportFragmentManager(), albumPictures.getPictures()));
	}
}
