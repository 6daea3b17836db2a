/*
 * Shows the hero's story in an expandable text view, or hides the whole section when there is no
 * story.
 */
package com.lorririo.lolvideostation.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.lorririo.lolvideostation.R;
import com.lorririo.lolvideostation.HeroStrategyFragment.HeroStrategyData;

public class StoryHolder extends BaseHolder<HeroStrategyData> {
    private ExpandableTextHolder storyText;

    public StoryHolder(Activity activity, View itemView) {
        super(activity, itemView);
    }

    @Override
    protected void onInit() {
        storyText = new ExpandableTextHolder(findView(R.id.story_trim_text));
    }

    public void bind(HeroStrategyData strategyData) {
        if(strategyData == null) return;

        // The literal string "null" counts as no story, as do null and empty; in those cases the
        // section is hidden and setText is not called.
        if (!TextUtils.isEmpty(strategyData.description) && !strategyData.description.equals("null")) {
            storyText.setText(strategyData.description);
        } else {
            getView().setVisibility(View.GONE);
        }
    }
}
