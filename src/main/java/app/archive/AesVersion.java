/*
 * Maps the numeric AES version codes 1 and 2 to enum constants. fromValue scans the constants in
 * order and throws IllegalArgumentException for any other code.
 */
package app.archive;

public enum AesVersion {
    ONE(1),
    TWO(2);

    private int value;

    private AesVersion(int value) {
        this.value = value;
    }

    public static AesVersion fromValue(int value) {
        AesVersion[] versions = values();
        int count = versions.length;

        for(int index = 0; index < count; ++index) {
            AesVersion version = versions[index];
            if(version.value == value) {
                return version;
            }
        }

        throw new IllegalArgumentException("Unsupported Aes version");
    }
}
