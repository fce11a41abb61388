package unnamed;

/**
 * Marks the level parts that load their data from a resource (their load methods differ).
 */
public interface Loadable
{
}
