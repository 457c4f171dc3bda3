package app.render;

/** What runs a unit's scripted moves and waits (Unit.onMove, Unit.onAttack). */
public interface Renderer {
}
