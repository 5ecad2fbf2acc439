// Stand-in for the Cosmic platform's kd.bos.form.events.BeforeDoOperationEventArgs (written from this project's callers).
package kd.bos.form.events;

/** The event before a form operation runs; a handler may cancel it. */
public class BeforeDoOperationEventArgs {

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
