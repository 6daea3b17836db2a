/*
 * Stand-in for SpendScoreTask of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree): posts the points to spend to the service, then tells JdAdManager.sListener. The
 * answer's keys are not in the tree: a readable answer counts as spent (opcode 0, the points asked),
 * anything else as failed.
 */
package com.lorririo.sjd.integral;

import android.content.Context;

import com.lorririo.sjd.config.ServerConfig;
import com.lorririo.sjd.crypto.CipherUtil;
import com.lorririo.sjd.util.PrefUtil;
import com.lorririo.sjd.util.StringUtil;

import java.util.HashMap;

public class SpendScoreTask extends Thread {
	private final int num;
	private final Context context;

	public SpendScoreTask(int num, Context context) {
		this.num = num;
		this.context = context;
	}

	@Override
	public void run() {
		String error;
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("num", String.valueOf(this.num));
			String response = HttpClient.post(this.context, ServerConfig.BASE_URL + JdAdManager.REDUCESCORE,
					CipherUtil.encryptPost(RequestParams.build(this.context, map), PrefUtil.CIPHER_KEY));
			if (StringUtil.isValid(response)) {
				if (JdAdManager.sListener != null)
					JdAdManager.sListener.jdConsumptionSuccess(0, this.num);
				return;
			}
			error = String.valueOf(response);
		} catch (Exception e) {
			error = String.valueOf(e);
		}
		if (JdAdManager.sListener != null)
			JdAdManager.sListener.jdConsumptionLose(error);
	}
}
