package ua.in.citybus.model;

public class ApiKeyHasher {
    private String seed;

    public ApiKeyHasher(String seed)
    {
        this.seed = seed;
    }

    /**
     * Example: seed characters summing 1200 and key 7 give 7000 + 1207 % 1000 = 7207.
     */
    public long makeHash(long key)
    {
        // sum of the seed's characters
        long stringKey = 0;
        for (int i = 0; i < seed.length(); i++) {
            stringKey += seed.charAt(i);
        }

        // combine hashed string and key by modular addition
        return (key * 1000) + ((key + stringKey) % 1000);
    }
}
