/*
 * Wraps one skill icon view, loading its image by URL and toggling a backup text label that
 * SkillHolder2 hides for the selected skill. The click listener is set on the whole item view, so
 * that view's id is what the listener receives.
 */
package com.lorririo.lolvideostation.detail;

import android.view.View;
import android.widget.TextView;

import com.lorririo.glide.GlideImageView;
import com.lorririo.lolvideostation.R;

public class SkillImageHolder {
    private GlideImageView skillImage;
    private TextView backupText;

    public SkillImageHolder(View itemView, View.OnClickListener listener) {
        if (itemView == null) return;

        itemView.setOnClickListener(listener);
        skillImage = (GlideImageView) itemView.findViewById(R.id.skill_image);
        backupText = (TextView) itemView.findViewById(R.id.skill_backup);
    }

    public void setImageUrl(String url) {
        skillImage.load(url);
    }

    public void setBackupHidden(boolean hidden) {
        if (hidden) {
            backupText.setVisibility(View.GONE);
        } else {
            backupText.setVisibility(View.VISIBLE);
        }
    }
}
