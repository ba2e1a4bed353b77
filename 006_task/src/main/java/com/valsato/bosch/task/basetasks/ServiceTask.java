/*
 * Base for tasks named after a service and method, with a service.method title, a completion
 * callback and a blocking wait for the result. A state listener added in the constructor stores
 * the start time on RUNNING and, on any end state, runs the callback and raises the lazily created
 * done flag. waitUntilDone runs a nested AWT loop that a listener on that flag leaves on the Swing
 * event thread, after reporting any exception to the shared TaskExceptionHandler. Static helpers
 * unwrap a task's result the same way and fall back to empty collections or null.
 */
package com.valsato.bosch.task.basetasks;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

public abstract class ServiceTask<T> extends Task<T> {
	protected final String serviceName;
	protected final String methodName;
	/**
	 * Shared by every instance: while true, a task that ends and has a callback calls cancel()
	 * before the callback runs.
	 */
	private static boolean cancelAllNotFinishedTasks = false;
	private boolean backgroundTask = true;
	/**
	 * Stays null until doneProperty is first called, so the state listener raises it only once
	 * someone is waiting.
	 */
	private ReadOnlyBooleanWrapper done;

	public ServiceTask(String serviceName, String methodName) {
		this(null, serviceName, methodName);
	}

	public ServiceTask(Consumer<Task<T>> callback, String serviceName, String methodName) {
		this.stateProperty().addListener(new StateChangeListener(callback));
		this.serviceName = serviceName;
		this.methodName = methodName;
		this.updateTitle(serviceName + '.' + methodName);
	}

	public T waitUntilDone() {
		return waitUntilDone(null);
	}

	/**
	 * Pumps AWT events in a secondary loop until the task ends, then returns getValue(); on
	 * failure the exception is reported and set is called with the default before the loop is
	 * left.
	 */
	public T waitUntilDone(T defaultReturnValue) {
		BooleanProperty nestedLoopRunning = new SimpleBooleanProperty();
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		SecondaryLoop loop = toolkit.getSystemEventQueue().createSecondaryLoop();

		ChangeListener<Boolean> onDone = (observable, oldValue, newValue) -> {
			SwingUtilities.invokeLater(() -> {
				if (getException() != null) {
					TaskExceptionHandler.getMe().handle(getException());
					set(defaultReturnValue);
				}
				// Exit only once, and only after enter, which this flag marks.
				if (nestedLoopRunning.get()) {
					loop.exit();
					nestedLoopRunning.set(false);
				}
			});
		};
		doneProperty().addListener(onDone);
		// A task that has already ended raises no change, so the loop is left the same way at once.
		if (isDone()) {
			onDone.changed(doneProperty(), false, true);
		}
		// Set before enter because the exit runnable is only queued and runs later on the event
		// thread.
		nestedLoopRunning.set(true);
		loop.enter();
		return getValue();
	}

	protected String getTimeStatsKey() {
		String result = serviceName + "-" + methodName;
		// Long keys are cut and end with their full length: a 95-char key keeps its first 78 chars
		// and appends "95", giving exactly 80.
		if (result.length() > 80) {
			String suffix = String.valueOf(result.length());
			result = StringUtils.substring(result, 0, 80 - suffix.length()) + suffix;
		}
		return result;
	}

	protected boolean isUpdateTimeStats() {
		return true;
	}

	private class StateChangeListener implements ChangeListener<Worker.State> {
		final AtomicLong start = new AtomicLong();
		final Consumer<Task<T>> callback;

		public StateChangeListener(Consumer<Task<T>> callback) {
			this.callback = callback;
		}

		@Override
		public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue,
				Worker.State newValue) {
			switch (newValue) {
			case RUNNING:
				start.set(System.currentTimeMillis());
				break;
			case CANCELLED:
			case FAILED:
			case SUCCEEDED:
				// Tasks without a callback are never cancelled by the global flag; with one, the
				// callback still gets the task after cancel().
				if (callback != null) {
					if (cancelAllNotFinishedTasks) {
						cancel();
					}
					callback.accept(ServiceTask.this);
				}
				if (done != null) {
					done.set(true);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean isDone() {
		// Any of the three end states counts as done; READY, SCHEDULED and RUNNING do not.
		return Worker.State.SUCCEEDED.equals(getState()) || Worker.State.CANCELLED.equals(getState())
				|| Worker.State.FAILED.equals(getState());
	}

	private ReadOnlyBooleanProperty doneProperty() {
		if (done == null) {
			// Starts from the current state, so a wrapper made after the task ended already reads
			// true.
			done = new ReadOnlyBooleanWrapper(isDone());
		}
		return done.getReadOnlyProperty();
	}

	@Override
	protected abstract T call() throws Exception;

	@Override
	public final void updateTitle(String title) {
		super.updateTitle(title);
	}

	/**
	 * getNameKey(OrderService.class, "load") gives "OrderService.load", the same form as the task
	 * title.
	 */
	public static String getNameKey(Class<?> serviceClass, String methodName) {
		StringBuilder b = new StringBuilder(serviceClass.getSimpleName());
		b.append('.').append(methodName);
		return b.toString();
	}

	public final boolean hasException() {
		return getException() != null;
	}

	public boolean isBackgroundTask() {
		return backgroundTask;
	}

	public void setBackgroundTask(boolean backgroundTask) {
		this.backgroundTask = backgroundTask;
	}

	public static boolean isCancelAllNotFinishedTasks() {
		return cancelAllNotFinishedTasks;
	}

	public static void setCancelAllNotFinishedTasks(boolean cancelAllNotFinishedTasks) {
		ServiceTask.cancelAllNotFinishedTasks = cancelAllNotFinishedTasks;
	}

	/**
	 * A failure is reported and, like a null value, yields a new empty list, so the caller never
	 * gets null.
	 */
	public static <T> List<T> getList(Task<List<T>> task) {
		if (task.getException() != null) {
			TaskExceptionHandler.getMe().handle(task.getException());
		} else if (task.getValue() != null) {
			return task.getValue();
		}
		return new ArrayList<>();
	}

	public static <T> Set<T> getSet(Task<Set<T>> task) {
		if (task.getException() != null) {
			TaskExceptionHandler.getMe().handle(task.getException());
		} else if (task.getValue() != null) {
			return task.getValue();
		}
		return new HashSet<>();
	}

	/**
	 * Unlike the collection helpers, a failure or a null value yields null.
	 */
	public static <T> T getValue(Task<T> task) {
		if (task.getException() != null) {
			TaskExceptionHandler.getMe().handle(task.getException());
		} else if (task.getValue() != null) {
			return task.getValue();
		}
		return null;
	}
}
