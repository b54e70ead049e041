// Stand-in for the host's ProgressBar: while started, each poll (the client's timer) asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** User action (the client's timer): fires onProgress and gives the progress the listeners set. */
    public int poll() {
        ProgressEvent event = new ProgressEvent(this);
        listeners.forEach(listener -> listener.onProgress(event));
        return event.getProgress();
    }
}
