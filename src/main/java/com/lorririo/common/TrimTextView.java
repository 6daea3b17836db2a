/*
 * A TextView that shows its text cut to trimLength characters plus "..." while trimming is on, and
 * keeps the full text. setText stores both the full and the trimmed forms, and refreshText passes
 * the one chosen by trimEnabled to the superclass. The status is worked out again on each draw,
 * and the listener hears only about changes.
 */
package com.lorririo.common;

import android.content.Context;
import android.graphics.Canvas;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

//文本超过特定长度就把多余的文本用"..."表示
public class TrimTextView extends TextView {
	public enum TrimStatus {
		DO_NOT_NEED_TRIM, TRIM, EXPAND;
	}

	private boolean trimEnabled = true;
	private TrimStatus trimStatus = TrimStatus.DO_NOT_NEED_TRIM;

	private BufferType bufferType;

	// 文本截断成多长
	private int trimLength = 100;

	private StatusListener statusListener;

	private CharSequence fullText;
	private CharSequence displayText;

	public TrimTextView(Context context) {
		this(context, null);
	}

	/**
	 * Runs setText again after this class's field initializers, so the trimmed copy uses
	 * trimLength 100 and trimming enabled. Any setText call made during the superclass constructor
	 * ran before those fields were set.
	 */
	public TrimTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText() != null) {
			setText(getText());
		}
	}

	/**
	 * Works from fullText, not its argument. For 150 characters it returns the first 100 plus
	 * "...", which is 103 in all; 100 or fewer are returned unchanged.
	 */
	private CharSequence trimText(CharSequence text) {
		if (fullText != null && fullText.length() > trimLength) {
			return new SpannableStringBuilder(fullText, 0, trimLength).append("...");
		}

		return fullText;
	}

	private void refreshText() {
		super.setText(getDisplayableText(), bufferType);
	}

	private CharSequence getDisplayableText() {
		return trimEnabled ? displayText : fullText;
	}

	/**
	 * @return the originalText
	 */
	public CharSequence getOriginalText() {
		return fullText;
	}

	/**
	 * @return the trimLength
	 */
	public int getTrimLength() {
		return trimLength;
	}

	/**
	 * @return the trimStatus
	 */
	public TrimStatus getTrimStatus() {
		return trimStatus;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		TrimStatus oldStatus = trimStatus;
		String text = getText().toString();
		// DO_NOT_NEED_TRIM when no shorter form exists. EXPAND when the shown text equals the full
		// text, which means trimming is off. Otherwise TRIM.
		trimStatus = (displayText != null && !displayText.equals(fullText)) ? (text.equals(fullText.toString())
				? TrimStatus.EXPAND : TrimStatus.TRIM) : TrimStatus.DO_NOT_NEED_TRIM;

		if (!oldStatus.equals(trimStatus) && statusListener != null) {
			statusListener.onStatusChanged(trimStatus, oldStatus);
		}
	}

	public void setStatusChangeListener(StatusListener statusListener) {
		this.statusListener = statusListener;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		fullText = text;
		displayText = trimText(text);
		bufferType = type;
		refreshText();
	}

	/**
	 * Does nothing if the value is unchanged, to avoid an extra setText.
	 */
	public void setTrimEnable(boolean enable) {
		if (enable == trimEnabled) {
			return;
		}

		trimEnabled = enable;

		refreshText();
	}

	public interface StatusListener {
		void onStatusChanged(TrimStatus newStatus, TrimStatus oldStatus);
	}
}
