/*
 * Test helper: start launches the local shop API server once, Reply collects what a model callback
 * returns, and await drives Robolectric's main looper until a condition holds or 15 seconds pass.
 */
package com.garronia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garronia.point.ApiError;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import shopapi.ShopApiServer;

/** Starts the stub API once for the test JVM, and waits for Volley's answers on the main looper. */
public final class StubApi {
    /**
     * Static, so each class loader that loads this class keeps its own flag; the BindException
     * catch covers a second loader.
     */
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        try {
            new ShopApiServer().start();
        } catch (BindException alreadyServing) {
            // started from another class loader of this JVM
        }
        started = true;
    }

    /** What a model call's callback handed back. */
    public static class Reply<T> {
        public T value;
        public ApiError error;
        public int number;
        public boolean done;

        public void set(T value, ApiError error) {
            this.value = value;
            this.error = error;
            done = true;
        }

        public void set(T value, int number, ApiError error) {
            // number is set before set() marks done, so a waiter never sees done without the
            // number.
            this.number = number;
            set(value, error);
        }
    }

    public static <T> Reply<T> await(Reply<T> reply) throws InterruptedException {
        await(() -> reply.done);
        return reply;
    }

    /** Runs the main looper (Volley delivers there, its image loader 100 ms late) until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer from the stub API");
            // idleFor moves the paused main looper's clock 50 ms ahead and runs whatever falls
            // due. The sleep gives Volley's worker threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
