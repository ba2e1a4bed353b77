package com.valsato.bosch.task.services;

import com.valsato.bosch.task.basetasks.ServiceTask;
import com.valsato.bosch.task.basetasks.Task;
import com.valsato.bosch.task.basetasks.TaskExceptionHandler;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

public final class TaskService {

  private static TaskService instance;

  public static TaskService getMe() {
    synchronized (TaskService.class) {
      if (instance == null) {
        instance = new TaskService();
      }
      return instance;
    }
  }

  
  /** Task executor */
  private final ThreadPoolExecutor taskExecutor
      = new ThreadPoolExecutor(10, 20, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(1000), createThreadFactory());
  /** periodical and delayed tasks */
  private final ScheduledThreadPoolExecutor scheduledTaskExecutor
      = new ScheduledThreadPoolExecutor(10, createScheduledThreadFactory());

  private final List<Task<?>>  tasks     = new ArrayList<>();
  private final List<Task<?>>  backgroundTasks = new ArrayList<>();
  private final List<Task<?>>  foregroundTasks = new ArrayList<>();
  private final List<Task<?>>  unmodifiableTasks = Collections.unmodifiableList(tasks);
  private final List<Task<?>>  unmodifiableBackgroundTasks = Collections.unmodifiableList(backgroundTasks);
  private final List<Task<?>>  unmodifiableForegroundTasks = Collections.unmodifiableList(foregroundTasks);
  private Timeline     fxTimer               = null;

  
  private TaskService() {
  }
  
  public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
    return getScheduler().scheduleAtFixedRate(command, initialDelay, period, unit);
  }
  
  public <T> T submit(Supplier<T> task) {
    return submit(null, task);
  }
  
  public <T> T submit(T defaultResult, Supplier<T> task) {
    final ObjectProperty<T>    resultProperty = new SimpleObjectProperty<T>(defaultResult);
    if (!SwingUtilities.isEventDispatchThread()) {
      // Blocking the event dispatch thread with a secondary loop only works when this is called on
      // that thread, so any other caller is rejected.
      throw new IllegalStateException("Task must be submitted within the Event Dispatcher Thread only");
    }
    Toolkit         toolkit = Toolkit.getDefaultToolkit();
    // block the EDT while still pumping events until the task has finished
    SecondaryLoop   loop    = toolkit.getSystemEventQueue().createSecondaryLoop();
    // The block lambda returns no value, so this resolves to submit(Runnable) and the task is not
    // tracked in the task lists.
    getMe().submit(() -> {
      try {
        resultProperty.set(task.get());
      } catch(Throwable e) {
        // A thrown task is reported to the handler, and the caller then gets defaultResult.
        TaskExceptionHandler.getMe().handle(e);
      } finally {
        // Exiting in finally ensures the caller's loop ends even when the task throws.
        loop.exit();
      }
    });
    loop.enter();
    return resultProperty.get();
  }

    
  /**
   * This fires once after the delay. The task receives the timeline, and stopping the returned
   * timeline before then cancels it.
   */
  public static Timeline delayed(long delayInMillis, Consumer<Timeline> task) {
    final Timeline result = new Timeline();
    final KeyFrame keyFrame = new KeyFrame(Duration.millis(delayInMillis), e -> task.accept(result));
    result.getKeyFrames().add(keyFrame);
    result.setCycleCount(1);
    result.play();
    return result;
  }

  private void checkStartPeriodicJob() {
    if (fxTimer == null) {
      // Every 200 ms, finished tasks are dropped from the lists. The timer stops itself in
      // cleanupTaskList once no tasks remain, and each tracked submit starts it again.
      fxTimer = new Timeline(new KeyFrame(Duration.millis(200), e -> cleanupTaskList()));
      fxTimer.setCycleCount(Animation.INDEFINITE);
    }
    fxTimer.play();
  }
  
  private void cleanupTaskList() {
    synchronized (this) {
      // Iterating over a copy lets finished tasks be removed without a
      // ConcurrentModificationException.
      final ArrayList<Task<?>> tmpList = new ArrayList<>(tasks);
      for (Task<?> task : tmpList) {
        if (task.isDone() || task.isCancelled()) {
          tasks.remove(task);
          backgroundTasks.remove(task);
          foregroundTasks.remove(task);
        }
      }
      if (fxTimer != null && tasks.isEmpty()) {
        Platform.runLater(fxTimer::stop);
      }
    }
  }
  
  public List<Task<?>> getTasks() {
    cleanupTaskList();
    synchronized (this) {
      // A read-only copy, so later submits and cleanups cannot disturb a caller going through it.
      return List.copyOf(unmodifiableTasks);
    }
  }

  public List<Task<?>> getTasks(boolean backgroundTask) {
    cleanupTaskList();
    synchronized (this) {
      return List.copyOf(backgroundTask ? unmodifiableBackgroundTasks : unmodifiableForegroundTasks);
    }
  }
  
  /**
   * Get the common task executor.
   * 
   * @return the current {@link ThreadPoolExecutor} used for running tasks
   */
  public ThreadPoolExecutor getExecutor() {
    return taskExecutor;
  }

  /**
   * Get the common scheduled executor.
   * 
   * @return the current {@link ScheduledThreadPoolExecutor} used for running scheduled tasks
   */
  public ScheduledThreadPoolExecutor getScheduler() {
    return scheduledTaskExecutor;
  }

  /**
   * Run a task by submitting it to the task executor.
   * 
   * @param task the task to run
   * @return a {@link Future} representing pending completion of the task
   * @throws NullPointerException if the given task is null
   */
  public Future<?> submit(Runnable task) {
    return getExecutor().submit(task);
  }

  /**
   * Run a future task by posting it to the task executor.
   * 
   * @param task the task to run
   * @throws NullPointerException if the given task is null
   *
   * @see Task
   * @see FutureTask
   */
  public void submit(FutureTask<?> task) {
    getExecutor().submit(task);
  }

  /**
   * Run a task by posting it to the task executor and track it as a background or foreground task.
   * 
   * @param task the task to be run
   * @throws NullPointerException if the given task is null
   *
   * @see Task
   * @see FutureTask
   */
  public void submit(Task<?> task) {
    synchronized (this) {
      // Executing and recording happen under the same lock as cleanup, so a task is never
      // half-registered when the lists are pruned.
      getExecutor().submit(task);
      tasks.add(task);
      if (task instanceof ServiceTask<?> && ((ServiceTask<?>) task).isBackgroundTask()) {
        backgroundTasks.add(task);
      } else {
        // Tasks that are not ServiceTasks always count as foreground.
        foregroundTasks.add(task);
      }
      // The timer is created, started and stopped on the JavaFX thread only.
      Platform.runLater(() -> checkStartPeriodicJob());
    }
  }

  
  /**
   * Shutdown the executor/scheduled executor
   */
  public void shutDown() {
    ServiceTask.setCancelAllNotFinishedTasks(true);
    getExecutor().shutdownNow();
    getScheduler().shutdownNow();
  }

  @SuppressWarnings("serial")
  private static class TaskServiceThread extends Thread {
    /**
     * Creates a new {@link TaskServiceThread} object.
     *
     * @param target the target
     */
    public TaskServiceThread(Runnable target) {
      super(target);
    }
  }
  
  private ThreadFactory createThreadFactory() {
    return r -> {
      final TaskServiceThread result = new TaskServiceThread(r);
      // The name uses the pool size before this thread joins, so the first thread is
      // "TaskService-0". Names can repeat after threads end.
      result.setName("TaskService-" + taskExecutor.getPoolSize());
      // Daemon threads do not keep the JVM alive.
      result.setDaemon(true);
      return result;
    };
  }
  
  private ThreadFactory createScheduledThreadFactory() {
    return r -> {
      final TaskServiceThread result = new TaskServiceThread(r);
      result.setName("ScheduledTaskService-" + scheduledTaskExecutor.getPoolSize());
      result.setDaemon(true);
      return result;
    };
  }

  public static interface Supplier<T> {
    /**
     * Unlike java.util.function.Supplier, this may throw checked exceptions.
     */
    public T get() throws Exception;
  };
}
