/*
 * Pairs read and write access with the mode strings "r" and "rw".
 */
package app.archive;

public enum FileAccessMode {
    READ("r"),
    WRITE("rw");

    private String mode;

    private FileAccessMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return this.mode;
    }
}
