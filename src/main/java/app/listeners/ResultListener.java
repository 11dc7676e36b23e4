/*
 * Declares callbacks, each keyed by an operation id, for streamed data chunks, full and partial
 * entry lists and a final result. DEFAULT answers true from all three boolean callbacks and
 * ignores results.
 */
package app.listeners;

import java.util.List;

import app.io.DataSource;

public interface ResultListener {
    // Accepts everything; chunk data is skipped unread
    ResultListener DEFAULT = new ResultListener() {
        @Override
        public boolean onChunk(int operationId, DataSource chunk, int length, boolean done) {
            chunk.skip(length);
            return true;
        }

        @Override
        public boolean onList(int operationId, List<Entry> entries) {
            return true;
        }

        @Override
        public boolean onListPart(int operationId, List<Entry> entries, boolean ready) {
            return true;
        }

        // Results are dropped here, and DEFAULT keeps no state, so one shared instance can serve
        // any number of operations.
        @Override
        public void onResult(int operationId, Result result) {
        }
    };

    boolean onChunk(int operationId, DataSource chunk, int length, boolean done);

    boolean onList(int operationId, List<Entry> entries);

    boolean onListPart(int operationId, List<Entry> entries, boolean ready);

    void onResult(int operationId, Result result);
}
