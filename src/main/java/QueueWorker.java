/**
 * Worker thread that loops forever, taking the first task from the pool's shared queue under its
 * lock and running it outside the lock. It waits while the queue is empty, and ignores interrupts
 * and task RuntimeExceptions.
 */
final class QueueWorker extends Thread {
  private final WorkerPool pool;

  private QueueWorker(WorkerPool pool, byte marker) {
    this.pool = pool;
  }

  public final void run() {
    while (true) {
      Runnable task = null;
      synchronized (this.pool.queue) {
        while (this.pool.queue.isEmpty()) {
          try {
            this.pool.queue.wait();
          } catch (InterruptedException ignored) {
          }
        }

        task = (Runnable) this.pool.queue.elementAt(0);
        this.pool.queue.removeElementAt(0);
      }

      try {
        task.run();
      } catch (RuntimeException ignored) {
      }
    }
  }

  QueueWorker(WorkerPool pool) {
    this(pool, (byte) 0);
  }
}
