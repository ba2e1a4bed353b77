package com.valsato.bosch.task.basetasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import javax.swing.SwingUtilities;

/**
 * A FutureTask that reports its progress as a Worker. State changes reach their listeners on the
 * Swing event dispatch thread, so a caller on that thread sees them only once it lets events run.
 */
public abstract class Task<V> extends FutureTask<V> implements Worker<V> {

	private final ReadOnlyObjectWrapper<Worker.State> state = new ReadOnlyObjectWrapper<>(Worker.State.READY);
	private volatile V value;
	private volatile Throwable exception;
	private volatile String title;

	protected Task() {
		this(new TaskCallable<>());
	}

	private Task(TaskCallable<V> callable) {
		super(callable);
		callable.task = this;
	}

	protected abstract V call() throws Exception;

	public final ReadOnlyObjectProperty<Worker.State> stateProperty() {
		return state.getReadOnlyProperty();
	}

	@Override
	public final Worker.State getState() {
		return state.get();
	}

	@Override
	public final V getValue() {
		return value;
	}

	@Override
	public final Throwable getException() {
		return exception;
	}

	@Override
	public final boolean isRunning() {
		return getState() == Worker.State.SCHEDULED || getState() == Worker.State.RUNNING;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	protected void updateTitle(String title) {
		this.title = title;
	}

	@Override
	public final boolean cancel() {
		return cancel(true);
	}

	/**
	 * Also sets what getValue() returns, even once the task has failed.
	 */
	@Override
	protected void set(V v) {
		value = v;
		super.set(v);
	}

	/**
	 * Runs on the thread that completes the task and moves the state to its terminal value.
	 */
	@Override
	protected void done() {
		if (isCancelled()) {
			setState(Worker.State.CANCELLED);
			return;
		}
		try {
			get();
			setState(Worker.State.SUCCEEDED);
		} catch (ExecutionException e) {
			exception = e.getCause();
			setState(Worker.State.FAILED);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void setState(Worker.State newState) {
		if (SwingUtilities.isEventDispatchThread()) {
			state.set(newState);
		} else {
			SwingUtilities.invokeLater(() -> state.set(newState));
		}
	}

	private static final class TaskCallable<V> implements Callable<V> {
		private Task<V> task;

		@Override
		public V call() throws Exception {
			task.setState(Worker.State.SCHEDULED);
			task.setState(Worker.State.RUNNING);
			return task.call();
		}
	}
}
