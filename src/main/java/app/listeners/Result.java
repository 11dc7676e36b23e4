package app.listeners;

/**
 * The final outcome of an operation reported to ResultListener.
 */
public class Result {
}
