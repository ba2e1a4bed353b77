/*
 * Checks ServiceTask and the TaskService singleton: waiting for results on the Swing event thread,
 * submitting suppliers, listing running tasks, timers, the static value accessors and shutdown.
 * The tests share the singletons and a global exception handler that can be set only once, so they
 * run in a fixed order, and shutdown comes last because it stops the shared executor.
 */
package com.valsato.bosch.task.basetasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsato.bosch.task.services.TaskService;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceTaskTest {

	/**
	 * Collects every throwable the global handler receives; tests read the newest entry, and the
	 * thread-safe list lets worker threads add to it.
	 */
	private static final List<Throwable> HANDLED = new CopyOnWriteArrayList<>();

	/**
	 * A ServiceTask under the service name "TestService" whose work is the given Callable; the
	 * callback may be null.
	 */
	static class CallTask<T> extends ServiceTask<T> {
		private final Callable<T> body;

		CallTask(Consumer<Task<T>> callback, String methodName, Callable<T> body) {
			super(callback, "TestService", methodName);
			this.body = body;
		}

		@Override
		protected T call() throws Exception {
			return body.call();
		}
	}

	@BeforeAll
	static void startToolkit() {
		// Keeps the JavaFX runtime alive without windows and starts it once for the class, since
		// Platform.startup throws on a second call in one JVM.
		Platform.setImplicitExit(false);
		Platform.startup(() -> {
		});
		// Installed once; test 1 shows that a second attempt throws IllegalStateException.
		TaskExceptionHandler.getMe().setExceptionHandler(HANDLED::add);
	}

	/**
	 * Runs the call on the Swing event thread and waits, then rethrows its exception on the test
	 * thread, because waitUntilDone and submit with a Supplier are used from that thread.
	 */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/**
	 * Polls every 20 ms for up to five seconds, then asserts, so a condition still false at the
	 * deadline fails the test.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	@Order(1)
	void waitUntilDoneGivesValueOrDefaultAndCallsBack() throws Exception {
		List<Task<String>> finished = new CopyOnWriteArrayList<>();
		String value = onEdt(() -> {
			CallTask<String> task = new CallTask<>(finished::add, "ok", () -> "result");
			TaskService.getMe().submit(task);
			// Waiting on the event thread returns the task's value, and the callback gets the task
			// already in SUCCEEDED.
			return task.waitUntilDone("default");
		});
		assertEquals("result", value);
		assertEquals(1, finished.size());
		assertEquals(Worker.State.SUCCEEDED, finished.get(0).getState());

		IllegalStateException failure = new IllegalStateException("boom");
		String fallback = onEdt(() -> {
			CallTask<String> task = new CallTask<>(finished::add, "fail", () -> {
				throw failure;
			});
			TaskService.getMe().submit(task);
			return task.waitUntilDone("default");
		});
		// A failed task yields the default, and the handler receives the very exception the body
		// threw.
		assertEquals("default", fallback);
		assertSame(failure, HANDLED.get(HANDLED.size() - 1));
		assertEquals(Worker.State.FAILED, finished.get(1).getState());
		assertThrows(IllegalStateException.class, () -> TaskExceptionHandler.getMe().setExceptionHandler(t -> {
		}));

		// a task that failed before anyone waited for it
		IllegalStateException earlier = new IllegalStateException("earlier");
		// A task run on the test thread has failed before anyone waits; waiting later still
		// returns the default and reports the failure.
		CallTask<String> ended = new CallTask<>(null, "ended", () -> {
			throw earlier;
		});
		ended.run();
		assertEquals("default", onEdt(() -> ended.waitUntilDone("default")));
		assertSame(earlier, HANDLED.get(HANDLED.size() - 1));
	}

	@Test
	@Order(2)
	void submitSupplierOnlyOnEventDispatchThread() throws Exception {
		// On the event thread a Supplier's result comes back directly, and a throwing Supplier
		// gives the default; off that thread submit throws IllegalStateException.
		assertEquals(Integer.valueOf(42), onEdt(() -> TaskService.getMe().submit(() -> 42)));
		assertEquals("default", onEdt(() -> TaskService.getMe().submit("default", () -> {
			throw new IllegalArgumentException("supplier failed");
		})));
		assertInstanceOf(IllegalArgumentException.class, HANDLED.get(HANDLED.size() - 1));
		assertThrows(IllegalStateException.class, () -> TaskService.getMe().submit(() -> 1));
	}

	@Test
	@Order(3)
	void tasksAreListedUntilFinished() throws Exception {
		// The latch keeps both tasks running, so both stay listed until it is released.
		CountDownLatch release = new CountDownLatch(1);
		CallTask<String> background = new CallTask<>(null, "bg", () -> {
			release.await();
			return "bg";
		});
		CallTask<String> foreground = new CallTask<>(null, "fg", () -> {
			release.await();
			return "fg";
		});
		// Tasks are background by default, so only foreground is set otherwise; getTasks(true) and
		// getTasks(false) each list one side.
		foreground.setBackgroundTask(false);
		TaskService.getMe().submit(background);
		TaskService.getMe().submit(foreground);

		assertTrue(TaskService.getMe().getTasks().containsAll(List.of(background, foreground)));
		assertEquals(List.of(background), TaskService.getMe().getTasks(true));
		assertEquals(List.of(foreground), TaskService.getMe().getTasks(false));
		// what a caller goes through stays as it was while more tasks are submitted
		for (Task<?> listed : TaskService.getMe().getTasks()) {
			TaskService.getMe().submit(new CallTask<>(null, "more", () -> listed));
		}

		release.countDown();
		// Finished tasks leave the lists asynchronously, which is why the test polls instead of
		// checking at once.
		waitFor(() -> TaskService.getMe().getTasks().isEmpty());
		assertTrue(TaskService.getMe().getTasks(true).isEmpty());
		assertTrue(TaskService.getMe().getTasks(false).isEmpty());
		assertEquals("bg", background.getValue());
	}

	@Test
	@Order(4)
	void delayedFiresOnceAndFixedRateRepeats() throws Exception {
		AtomicInteger fired = new AtomicInteger();
		// A 50 ms delay fires exactly once in half a second.
		TaskService.delayed(50, timeline -> fired.incrementAndGet());
		Thread.sleep(500);
		assertEquals(1, fired.get());

		CountDownLatch runs = new CountDownLatch(3);
		// A 10 ms fixed rate with no initial delay must count the latch down three times within
		// five seconds; cancel(false) then stops further runs.
		ScheduledFuture<?> future = TaskService.getMe().scheduleAtFixedRate(runs::countDown, 0, 10, TimeUnit.MILLISECONDS);
		assertTrue(runs.await(5, TimeUnit.SECONDS));
		future.cancel(false);
	}

	@Test
	@Order(5)
	void staticAccessorsHandleFinishedFailedAndEmptyTasks() {
		CallTask<List<String>> list = new CallTask<>(null, "list", () -> List.of("a"));
		list.run();
		// The static accessors read a finished task: getList gives its value, and getSet of a
		// failed task gives an empty set and reports the failure.
		assertEquals(List.of("a"), ServiceTask.getList(list));

		RuntimeException failure = new RuntimeException("failed");
		CallTask<Set<String>> failed = new CallTask<>(null, "set", () -> {
			throw failure;
		});
		failed.run();
		assertTrue(ServiceTask.getSet(failed).isEmpty());
		assertSame(failure, HANDLED.get(HANDLED.size() - 1));

		CallTask<String> empty = new CallTask<>(null, "empty", () -> null);
		empty.run();
		assertNull(ServiceTask.getValue(empty));
		// getList of a task that was never run returns an empty list, not null.
		assertTrue(ServiceTask.getList(new CallTask<List<String>>(null, "none", () -> null)).isEmpty());

		// The key is the service name and method name joined by "-".
		assertEquals("TestService-list", list.getTimeStatsKey());
		// An 80-character method name gives a key capped at 80 characters that ends in "92".
		String longKey = new CallTask<String>(null, "m".repeat(80), () -> null).getTimeStatsKey();
		assertEquals(80, longKey.length());
		assertTrue(longKey.endsWith("92"));
	}

	@Test
	@Order(6)
	void shutDownCancelsWhatHasNotFinished() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		List<Task<String>> finished = new CopyOnWriteArrayList<>();
		CallTask<String> running = new CallTask<>(finished::add, "long", () -> {
			started.countDown();
			Thread.sleep(60_000);
			return "never";
		});
		TaskService.getMe().submit(running);
		assertTrue(started.await(5, TimeUnit.SECONDS));

		// Shutting down interrupts the sleeping task, which then fails with InterruptedException
		// and still calls back, and the executor ends up shut down.
		TaskService.getMe().shutDown();

		waitFor(() -> !finished.isEmpty());
		assertTrue(running.isDone());
		assertInstanceOf(InterruptedException.class, running.getException());
		assertTrue(TaskService.getMe().getExecutor().isShutdown());
	}
}
