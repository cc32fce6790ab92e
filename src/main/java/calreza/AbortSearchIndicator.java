package calreza;

/**
 * Allows a simple mechanism for passing a signal to threads to indicate that the current search needs to be stopped.
 *
 */
public class AbortSearchIndicator {

    /**
     * volatile so a flag set by one thread is seen by search threads polling getAbort.
     */
    private volatile boolean abort = false;

    public boolean getAbort() {
        return abort;
    }

    public void setAbort(boolean abort) {
        this.abort = abort;
    }

}
