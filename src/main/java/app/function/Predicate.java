/*
 * A single-method test on a value that returns true or false.
 */
package app.function;

public interface Predicate<T> {
    boolean test(T t);
}
