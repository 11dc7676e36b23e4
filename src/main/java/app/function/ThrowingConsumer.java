/*
 * Consumes a value, and its accept may throw FileNotFoundException.
 */
package app.function;

import java.io.FileNotFoundException;

public interface ThrowingConsumer<T> {
    void accept(T t) throws FileNotFoundException;
}
