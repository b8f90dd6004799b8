/*
 * Stand-in for the job helper of the larger program's core bundle: waits for a future while
 * watching a progress monitor.
 */
package io.toro.coder.job;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public final class CoderJobRunner {

    private static final CoderJobRunner INSTANCE = new CoderJobRunner();

    public static CoderJobRunner getInstance() {
        return INSTANCE;
    }

    /**
     * Returns once the future is done. A cancelled monitor, looked at every interval, cancels the
     * future and ends the wait with OperationCanceledException.
     */
    public void checkMonitorCanceled(IProgressMonitor monitor, Future<?> future, long interval) throws InterruptedException {
        while (!future.isDone()) {
            if (monitor != null && monitor.isCanceled()) {
                future.cancel(true);
                throw new OperationCanceledException();
            }
            try {
                future.get(interval, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | TimeoutException e) {
                // the caller reads the outcome from the future
            }
        }
    }
}
