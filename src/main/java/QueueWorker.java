final class QueueWorker extends Thread {
  private final WorkerPool queue;

  private QueueWorker(WorkerPool pool, byte marker) {
    this.queue = pool;
  }

  public final void run() {
    while (true) {
      Runnable task = null;
      synchronized (this.queue.queue) {
        while (this.queue.queue.isEmpty()) {
          try {
            this.queue.queue.wait();
          } catch (InterruptedException ignored) {
          }
        }

        task = (Runnable) this.queue.queue.elementAt(0);
        this.queue.queue.removeElementAt(0);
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
