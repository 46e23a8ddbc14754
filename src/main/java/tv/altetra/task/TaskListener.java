/*
 * Callbacks that a GenericTask reports to: before it runs, on progress, on cancellation and on
 * completion with a TaskResult.
 */
package tv.altetra.task;

public interface TaskListener {
    public String getName();
    public void onPreExecute(GenericTask task);
    public void onProgressUpdate(GenericTask task, Object param);
    public void onCancelled(GenericTask task);
    public void onPostExecute(GenericTask task, TaskResult result);
}
