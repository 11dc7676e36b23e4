/*
 * Records a zip task's current operation and status; every new instance starts at NONE and READY,
 * and classes in archive.task can change both fields.
 */
package archive.task;

public class ZipTaskState {

    public enum TaskStatus {
        READY,
        BUSY
    }

    public enum Operation {
        NONE,
        ADD_ENTRY,
        REMOVE_ENTRY,
        CALCULATE_CRC,
        EXTRACT_ENTRY,
        MERGE_ZIP_FILES,
        SET_COMMENT
    }

    Operation mOperation;
    TaskStatus mStatus;

    public ZipTaskState() {
        initialize();
    }

    private void initialize() {
        mOperation = Operation.NONE;
        mStatus = TaskStatus.READY;
    }
}
