// Stand-in for the host's ProgresssListener: told on each poll of a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
