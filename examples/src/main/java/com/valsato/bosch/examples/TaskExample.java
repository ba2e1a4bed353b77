/*
 * Starts the JavaFX toolkit, then submits a ServiceTask and a Supplier to the TaskService
 * singleton on the Swing event thread and prints their results. Finally it runs a delayed job and
 * shuts everything down. A latch makes the main thread wait for the delayed job before the service
 * and the toolkit are stopped.
 */
package com.valsato.bosch.examples;

import com.valsato.bosch.task.basetasks.ServiceTask;
import com.valsato.bosch.task.services.TaskService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

/**
 * Runs a ServiceTask, a Supplier and a delayed job through the TaskService, as the application
 * does with the JavaFX toolkit running.
 */
public final class TaskExample {

    private TaskExample() {
    }

    public static void main(String[] args) throws Exception {
        // Platform.startup may be called only once per JVM; a second call throws
        // IllegalStateException.
        Platform.startup(() -> {
        });
        SwingUtilities.invokeAndWait(() -> {
            ServiceTask<String> task = new ServiceTask<String>(
                    done -> System.out.println("Callback: " + done.getTitle() + " " + done.getState()),
                    "ExampleService", "greet") {
                @Override
                protected String call() {
                    // The thread name in the result shows which thread ran call().
                    return "Hello from " + Thread.currentThread().getName();
                }
            };
            TaskService.getMe().submit(task);
            System.out.println("ServiceTask result: " + task.waitUntilDone("no result"));
            System.out.println("Supplier result: " + TaskService.getMe().submit(() -> 6 * 7));
        });

        CountDownLatch fired = new CountDownLatch(1);
        TaskService.delayed(300, timeline -> {
            System.out.println("Delayed job ran after 300 ms");
            fired.countDown();
        });
        // await gives up after 5 seconds and returns false, and the program then shuts down
        // regardless.
        fired.await(5, TimeUnit.SECONDS);

        TaskService.getMe().shutDown();
        System.out.println("Task service shut down");
        Platform.exit();
        // System.exit ends any threads still running after the toolkit exit.
        System.exit(0);
    }
}
