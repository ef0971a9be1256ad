package app.sollenex.client.ui;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the JavaFX toolkit once and runs test code on its thread. */
public final class FxTestSupport {

    private static boolean started;

    private FxTestSupport() {}

    public static synchronized <T> T onFx(java.util.concurrent.Callable<T> work) throws Exception {
        if (!started) {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.startup(latch::countDown);
            latch.await(10, TimeUnit.SECONDS);
            Platform.setImplicitExit(false);
            started = true;
        }
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
