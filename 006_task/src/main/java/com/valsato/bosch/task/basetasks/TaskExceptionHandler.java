/*
 * Lazily created single handler that passes each throwable to one delegate. The delegate can be
 * installed only once, and until then throwables are dropped without notice.
 */
package com.valsato.bosch.task.basetasks;

public class TaskExceptionHandler implements IExceptionHandler {
	
	private static TaskExceptionHandler instance;
	private IExceptionHandler handler;
	
	private TaskExceptionHandler() {
	}
	
	public static TaskExceptionHandler getMe() {
		synchronized (TaskExceptionHandler.class) {
			if (instance == null) {
				instance = new TaskExceptionHandler();
			}
		}
		return instance;
	}
	
	public void setExceptionHandler(IExceptionHandler newHandler) {
		synchronized(this) {
			// Once a non-null delegate is set any later call throws, while setting null leaves it
			// open.
			if (handler != null) {
				throw new IllegalStateException("Exception handler has been already set");
			}
			handler = newHandler;
		}
	}
	
	@Override
	public void handle(Throwable throwable) {
		if (handler != null) {
			handler.handle(throwable);
		}
	}

}
