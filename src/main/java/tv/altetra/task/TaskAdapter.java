package tv.altetra.task;

/**
 * A TaskListener that ignores every stage; override the ones of interest.
 */
public abstract class TaskAdapter implements TaskListener {

    /**
     * Subclasses must still supply a name; every stage callback does nothing unless overridden.
     */
    public abstract String getName();

    public void onPreExecute(GenericTask task) {
    }

    public void onProgressUpdate(GenericTask task, Object param) {
    }

    public void onCancelled(GenericTask task) {
    }

    public void onPostExecute(GenericTask task, TaskResult result) {
    }
}
