package com.drarotro.common.utils;

/**
 * Progress of a long update running in the background: how many of its steps are done, and whether it runs.
 */
public class ProgressionIndicator {

    private int total;
    private int done;
    private boolean running;

    /**
     * Starts an update of that many steps.
     *
     * @return false when an update already runs
     */
    public synchronized boolean start(final int pTotal) {
        if (running) {
            return false;
        }
        total = pTotal;
        done = 0;
        running = true;
        return true;
    }

    public synchronized void step() {
        done++;
    }

    public synchronized void stop() {
        running = false;
    }

    public synchronized void reset() {
        total = 0;
        done = 0;
        running = false;
    }

    public synchronized int getTotal() {
        return total;
    }

    public synchronized int getDone() {
        return done;
    }

    public synchronized boolean isRunning() {
        return running;
    }
}
