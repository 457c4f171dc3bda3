package midlet;

/** The MIDlet's own state holder; CMIDlet creates it and keeps nothing in it yet. */
final class AppState {
}
