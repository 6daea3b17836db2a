/*
 * Stand-in for SpendScoreTask of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree): spends points for JdAdManager.spendScore. Plain stand-in: there is no service, so
 * start() tells JdAdManager.sListener at once that the spend failed, on no thread of its own.
 */
package com.lorririo.sjd.integral;

import android.content.Context;

public class SpendScoreTask {

	public SpendScoreTask(int num, Context context) {
	}

	public void start() {
		if (JdAdManager.sListener != null)
			JdAdManager.sListener.jdConsumptionLose("no service");
	}
}
