/*
 * Stand-in for MessageHandler of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree): ShowJdActivity's message handler. Plain stand-in: a main-thread Handler that acts
 * on no message.
 */
package com.lorririo.sjd.integral;

import android.os.Handler;
import android.os.Looper;

public class MessageHandler extends Handler {

	public MessageHandler(ShowJdActivity activity) {
		super(Looper.getMainLooper());
	}
}
