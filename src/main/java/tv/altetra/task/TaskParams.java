package tv.altetra.task;

/**
 * Parameters handed to a GenericTask.
 */
public class TaskParams {
}
