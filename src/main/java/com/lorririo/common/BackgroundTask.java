/*
 * Runs one piece of work on a worker thread and hands its result back on the main thread.
 * executeOnExecutor checks and sets status, calls onPreExecute on the caller's thread, stores the
 * params in the worker and submits the FutureTask. The worker calls runTask, which by default
 * calls doInBackground, and posts the result to the static main-looper handler, which calls
 * finish. finish picks onCancelled or onPostExecute and marks the task FINISHED, so each instance
 * runs only once.
 */
package com.lorririo.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask<Params, Progress, Result> {

	private volatile TaskStatus status = TaskStatus.PENDING;

	/**
	 * Set once the worker's call() starts, and checked by done() so that a result is posted
	 * exactly once: by call() when the work ran, or as null by done() when cancellation came
	 * before it ran.
	 */
	private final AtomicBoolean taskInvoked = new AtomicBoolean();
	
	public static enum TaskStatus {
		PENDING, RUNNING, FINISHED
	};

	private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
		public Result call() throws Exception {
			taskInvoked.set(true);
			return postResult(runTask(params));
		}
	};

	private final FutureTask<Result> future = new FutureTask<Result>(worker) {
		@Override
		protected void done() {
			try {
				// done() runs after normal completion, failure or cancellation; an exception
				// thrown by the work is rethrown, wrapped in a RuntimeException, on the pool
				// thread.
				deliverResult(get());
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
				throw new RuntimeException(
						"An error occured while executing doInBackground()",
						e.getCause());
			} catch (CancellationException e) {
				// If the task was cancelled before call() began, null is posted, and finish then
				// sees isCancelled() and calls onCancelled(null).
				deliverResult(null);
			} catch (Throwable t) {
				throw new RuntimeException(
						"An error occured while executing doInBackground()", t);
			}
		}
	};

	private void deliverResult(Result result) {
		if (!taskInvoked.get()) {
			postResult(result);
		}
	}

	private Result postResult(Result result) {
		// The result travels as a one-element data array, and the handler reads data[0].
		handler.obtainMessage(MESSAGE_POST_RESULT, new TaskResult<Result>(this, result))
				.sendToTarget();
		return result;
	}
	
	 private static class TaskResult<Data> {
		    final BackgroundTask task;
		    @SuppressWarnings("unchecked")
			final Data[] data;

		    @SuppressWarnings("unchecked")
			TaskResult(BackgroundTask task, Data... data) {
		        this.task = task;
		        this.data = data;
		    }
	 }
	private static class InternalHandler extends Handler {
		public InternalHandler() {
			super(Looper.getMainLooper());
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			TaskResult result = (TaskResult) msg.obj;
			switch (msg.what) {
			case MESSAGE_POST_RESULT:
				result.task.finish(result.data[0]);
				break;
			case MESSAGE_POST_PROGRESS:
				result.task.onProgressUpdate(result.data);
				break;
			}
		}
	}
	
	private void finish(Result result) {
		if (isCancelled()) {
			onCancelled(result);
		} else {
			onPostExecute(result);
		}
		// Set only after the callback has returned, on the main thread.
		status = TaskStatus.FINISHED;
	}
	
	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_PROGRESS = 0x2;
	/**
	 * Shared by all tasks, with two core threads; because the queue is unbounded, further tasks
	 * wait in it rather than starting more threads up to six.
	 */
	private static final Executor threadPool = new ThreadPoolExecutor(2, 6, 60,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public final BackgroundTask<Params, Progress, Result> execute(
			Params... params) {
		return executeOnExecutor(threadPool, params);
	}

	private static abstract class WorkerCallable<Params, Result> implements
			Callable<Result> {
		Params[] params;
	}

	/**
	 * Bound to the main looper when the class loads, so every message it handles, and the
	 * callbacks it calls, run on the main thread no matter which thread executes the task.
	 */
	private static final InternalHandler handler = new InternalHandler();

	public final BackgroundTask<Params, Progress, Result> executeOnExecutor(
			Executor exec, Params... params) {
		// Only PENDING passes this check, so a second call throws whether the first run is still
		// going or has finished.
		if (status != TaskStatus.PENDING) {
			if (status == TaskStatus.RUNNING) {
				throw new IllegalStateException("Cannot execute task:"
						+ " the task is already running.");
			} else if (status == TaskStatus.FINISHED) {
				throw new IllegalStateException("Cannot execute task:"
						+ " the task has already been executed "
						+ "(a task can be executed only once)");
			}
		}

		status = TaskStatus.RUNNING;

		onPreExecute();

		// The params must be in place before submission, because exec.execute is what hands them
		// to the pool thread.
		worker.params = params;
		exec.execute(future);

		return this;
	}
	
	protected abstract Result doInBackground(Params... params);

	/**
	 * Runs on the worker thread; subclasses that wrap the hook override this.
	 */
	protected Result runTask(Params... params) {
		return doInBackground(params);
	}
	
	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	@SuppressWarnings("unused")
	protected void onCancelled(Result result) {
		onCancelled();
	}

	protected void onCancelled() {
	}

	@SuppressWarnings("unused")
	protected void onProgressUpdate(Progress... values) {
	}
	

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// If call() has already started, the work keeps running (it is interrupted only when
		// allowed), and its result still reaches finish, which routes it to onCancelled.
		return future.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return future.isCancelled();
	}
}
