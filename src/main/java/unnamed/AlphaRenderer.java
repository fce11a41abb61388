package unnamed;

/**
 * Marker kept by BaseGameCanvas.fillRectAlpha once alpha fills are used.
 */
final class AlphaRenderer
{
}
