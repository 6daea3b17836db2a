/*
 * Gives the app's fragments a reused root view, an event-tracking helper and two background task
 * bases. Subclasses build their layout once in createContentView. BaseTask records itself as the
 * fragment's current task when it runs, so cancelCurrentTask can stop it. DialogTask shows a
 * loading dialog while it works and cancels itself when that dialog is cancelled.
 */
package com.lorririo.lolvideostation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorririo.common.BackgroundTask;

import com.baidu.mobstat.StatService;

public abstract class BaseFragment extends Fragment {
	public enum TaskResult {
        SUCCESS,        
        FAILED,
        EXCEPTION,
        ISRUNNING
    }
	
	private BaseTask currentTask;
	private View rootView;
	
	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	
	/**
	 * Sends one occurrence of eventId with the given label to the statistics service, counted
	 * against the hosting activity.
	 */
	protected void trackEvent(String eventId, String label) {
		StatService.onEvent(getActivity(), eventId, label, 1);
	}
	
	public void onUserVisible() {
		
	}
	
	protected void cancelCurrentTask() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
    }
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// createContentView runs only on the first call. Later calls detach the kept view from its
		// old parent, because Android will not add a view that already has a parent.
		if (rootView == null) {
			rootView = createContentView(inflater, container, savedInstanceState);
		} else {
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		return rootView;
	}
	
	public abstract class BaseTask extends BackgroundTask<Object, Object, TaskResult> {
		protected BaseTask() {
		}
		
		@Override
		protected TaskResult runTask(Object... params) {	
			// Only BaseTask sets this, and only once runTask is called. So cancelCurrentTask
			// reaches the latest BaseTask that has started running, and never a DialogTask.
			currentTask = this;
			return doInBackground(params);
		}
		
		protected abstract TaskResult doInBackground(Object... params);
	}

	public abstract class DialogTask extends BackgroundTask<Object, Object, TaskResult> implements DialogInterface.OnCancelListener {
		private LoadingDialog loadingDialog = null;
		
		protected DialogTask() {
		}
		
		@Override
		protected TaskResult runTask(Object... params) {			
			return doInBackground(params);
		}
		
		protected abstract TaskResult doInBackground(Object... params);

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(getActivity());
			// Touches outside the dialog do not cancel it. Any other cancel of the dialog reaches
			// onCancel below and cancels the task.
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setOnCancelListener(this);
			loadingDialog.show();
		}
		
		protected void dismissDialog(TaskResult result) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				try {
					loadingDialog.dismiss();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}				
			}				
		}
		
		@Override
		protected void onPostExecute(TaskResult result) {
			dismissDialog(result);
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
            cancel(true);            
        }
	}
}
