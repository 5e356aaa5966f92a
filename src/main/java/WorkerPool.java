import java.util.Vector;

/**
 * The download list's worker threads. Tasks are Runnables added to queue; a QueueWorker waits on
 * queue and runs them one at a time, so n workers run at most n tasks at once.
 */
final class WorkerPool {
  Vector queue;

  WorkerPool(int n) {
    // The queue must exist before the workers start, because they wait on it at once.
    queue = new Vector();
    for (int i = 0; i < n; i++) {
      // Each worker gets the pool to reach queue. With n of 0 no worker starts, and queued tasks
      // never run.
      QueueWorker worker = new QueueWorker(this);
      worker.start();
    }
  }
}
