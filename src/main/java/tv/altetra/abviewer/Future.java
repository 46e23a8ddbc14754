/*
 * Declares a result handle that can be read, waited on, polled and cancelled.
 */
package tv.altetra.abviewer;

public interface Future<V> {
    public V get();

    public void waitDone();

    public boolean isDone();

    public boolean isCancelled();

    public void cancel();
}
