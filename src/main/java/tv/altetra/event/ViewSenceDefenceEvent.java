/*
 * Holds no fields, so an instance carries nothing beyond its type.
 */
package tv.altetra.event;

public class ViewSenceDefenceEvent {
}
