/*
 * A plain mutable record of nine integer fields with no behaviour; every field starts at zero.
 */
package unnamed;

final class Layout {
    int offset;
    int length;
    int width;
    int height;
    int padding;
    int stride;
    int flags;
    int first;
    int last;
}
