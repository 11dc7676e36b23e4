/*
 * Implementations advance past count bytes without returning them.
 */
package app.io;

/**
 * A source of bytes handed to ResultListener.onChunk; skip moves past bytes left unread.
 */
public interface DataSource {
    void skip(int count);
}
