package app.world;

/** A unit the world updates each frame; false means it has left play. */
public interface Updatable {
    boolean update();
}
