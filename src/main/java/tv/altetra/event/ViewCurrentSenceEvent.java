/*
 * Carries the id and name of a scene, set once in the constructor and read through the getters.
 */
package tv.altetra.event;

/**
 * The camera reported its current scene.
 */
public class ViewCurrentSenceEvent {
    private String id;
    private String name;

    public ViewCurrentSenceEvent(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
