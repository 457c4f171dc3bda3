package app.item;

/** What Player.useItem takes: a skill (Item) or a consumable (Equipment2). */
public abstract class Effect {
    public String description;
}
