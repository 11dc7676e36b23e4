package app.listeners;

/**
 * One item of a listing reported to ResultListener.
 */
public class Entry {
}
