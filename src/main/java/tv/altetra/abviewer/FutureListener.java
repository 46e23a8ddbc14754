/*
 * Callback that receives a Future once that Future is done.
 */
package tv.altetra.abviewer;

public interface FutureListener<V> {
    public void onFutureDone(Future<V> future);
}
