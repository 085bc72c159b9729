package com.drarotro.easycapture.core.model.process;

/**
 * A file that could not be moved or processed, with its tries; it is tried again once the retry
 * delay has passed since its last try.
 */
public class ProcessingFileInError {

    private final String sourcePath;
    private int nbTry;
    private long lastryTime;

    public ProcessingFileInError(final String pSourcePath) {
        this.sourcePath = pSourcePath;
        this.lastryTime = System.currentTimeMillis();
    }

    /**
     * One more failed try, now.
     */
    public void addFail() {
        nbTry++;
        lastryTime = System.currentTimeMillis();
    }

    /**
     * Starts counting the tries again, from now.
     */
    public void resetTry() {
        nbTry = 0;
        lastryTime = System.currentTimeMillis();
    }

    public int getNbTry() {
        return nbTry;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public long getLastryTime() {
        return lastryTime;
    }
}
