package app.item;

/** What a hotkey slot can hold: a skill or a consumable. */
public interface Hotkeyable {
    /** {index into GameSession.unitIds, animation} of its icon. */
    byte[] info();

    /** 0 when the slot shows a count. */
    int kind();

    int count();
}
