/*
 * Keeps one static pool of five fixed worker threads, created when the class loads, and passes
 * tasks straight to it. submit returns a Future for a Callable's result, while execute runs a
 * Runnable with no result.
 */
package com.lannerix.protocol;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class TaskExecutor {
    private static int poolSize = 5;
    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    private static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * 提交一个带返回值的任务
     *
     * @param task 任务
     * @return Future
     */
    private static Future<String> submit(Callable<String> task) {
        return executor.submit(task);
    }

    private static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
