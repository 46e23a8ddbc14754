package tv.altetra.task;

/**
 * Indicates results of task: failed, ok, canceled, IO error.
 */
public enum TaskResult {
    /**
     * Final outcome passed to onPostExecute.
     */
    OK, FAILED, CANCELLED, IO_ERROR;
}
