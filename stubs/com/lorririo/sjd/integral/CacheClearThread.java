/*
 * Stand-in for CacheClearThread of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): would hand today's cached offers to the page. Plain stand-in: start()
 * does nothing (no offers are ever cached).
 */
package com.lorririo.sjd.integral;

public class CacheClearThread {

	public CacheClearThread(ShowJdActivity activity) {
	}

	public void start() {
	}
}
