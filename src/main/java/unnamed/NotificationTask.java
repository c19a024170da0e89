package unnamed;

import ir.alletix.service.NCenter;

/**
 * Keeps the screen on for a few seconds after a push is shown.
 */
public class NotificationTask implements Runnable {

    private final NCenter service;

    public NotificationTask(NCenter service) {
        this.service = service;
    }

    @Override
    public void run() {
        // This sleeps for 5000 ms, so it has to run off the main thread.
        service.acquireWakeLock();
        try {
            // An interrupt only cuts the wait short; the lock is still released.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        service.releaseWakeLock();
    }
}
