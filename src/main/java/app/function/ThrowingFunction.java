/*
 * Maps a T to an R, and its apply may throw InterruptedException or ExecutionException.
 */
package app.function;

import java.util.concurrent.ExecutionException;

public interface ThrowingFunction<T,R> {
    R apply(T t) throws InterruptedException, ExecutionException;
}
