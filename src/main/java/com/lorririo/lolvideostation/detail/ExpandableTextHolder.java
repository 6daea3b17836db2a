/*
 * Wires a TrimTextView to a clickable container and an arrow indicator. Clicking the container
 * switches the text between trimmed and expanded. The text view's status callbacks then update the
 * arrow, or show a spacer view in its place for any other status.
 */
package com.lorririo.lolvideostation.detail;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorririo.common.TrimTextView;
import com.lorririo.common.TrimTextView.StatusListener;
import com.lorririo.common.TrimTextView.TrimStatus;
import com.lorririo.lolvideostation.R;

public class ExpandableTextHolder implements OnClickListener, StatusListener {
	private View view;
	private TrimTextView trimText;
	private ImageView arrowView;
	private TextView marginView;

	/**
	 * A null container leaves every field unset.
	 */
	public ExpandableTextHolder(View container) {
		if (container == null) {
			return;
		}
		view = container;
		view.setOnClickListener(this);

		trimText = (TrimTextView) container.findViewById(R.id.trim_textview);
		trimText.setStatusChangeListener(this);
		arrowView = (ImageView) container.findViewById(R.id.expand_imageview);
		marginView = (TextView) container.findViewById(R.id.expand_margin);
	}

	@Override
	public void onStatusChanged(TrimStatus status, TrimStatus otherStatus) {
		if (status == TrimStatus.EXPAND) {
			arrowView.setVisibility(View.VISIBLE);
			arrowView.setImageResource(R.drawable.trim_text_arrow_up);
			marginView.setVisibility(View.GONE);
		} else if (status == TrimStatus.TRIM) {
			arrowView.setVisibility(View.VISIBLE);
			arrowView.setImageResource(R.drawable.trim_text_arrow_down);
			marginView.setVisibility(View.GONE);
		} else {
			arrowView.setVisibility(View.GONE);
			marginView.setVisibility(View.VISIBLE);
		}
	}

	public void setText(CharSequence text) {
		trimText.setText(text);
	}

	@Override
	public void onClick(View v) {
		// Only the two trim states toggle; with any other status a click does nothing.
		TrimStatus curStatus = trimText.getTrimStatus();
		if (curStatus == TrimStatus.EXPAND) {
			trimText.setTrimEnable(true);
		} else if (curStatus == TrimStatus.TRIM) {
			trimText.setTrimEnable(false);
		}
	}
}
