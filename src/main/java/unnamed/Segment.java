package unnamed;

/**
 * A part of an animation frame; no file reads it yet.
 */
public final class Segment
{
}
