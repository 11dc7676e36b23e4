/*
 * Maps the numeric compression method codes 0, 8 and 99 to enum constants. fromValue scans the
 * constants in order and returns null for an unknown code, so callers must check its result.
 */
package app.archive;

public enum CompressionMethod {
    STORE(0),
    DEFLATE(8),
    AES_INTERNAL_ONLY(99);

    private int value;

    private CompressionMethod(int value) {
        this.value = value;
    }

    public static CompressionMethod fromValue(int value) {
        CompressionMethod[] methods = values();
        int count = methods.length;

        for(int index = 0; index < count; ++index) {
            CompressionMethod method = methods[index];
            if(method.getValue() == value) {
                return method;
            }
        }

        return null;
    }

    public int getValue() {
        return this.value;
    }
}
