/*
 * Lazily creates one shared instance on the first getInstance call, starting with three lives;
 * later calls return that instance.
 */
package unnamed;

public final class Config {
    private static Config instance = null;
    public int lives;

    private Config() {
        lives = 3;
    }

    public static Config getInstance() {
        if (instance != null) return instance;
        instance = new Config();
        return instance;
    }
}
