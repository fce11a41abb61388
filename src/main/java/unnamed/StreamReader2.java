/*
 * Holds a byte array input stream together with an int index.
 */
package unnamed;

import java.io.ByteArrayInputStream;

final class StreamReader2 {

    ByteArrayInputStream stream;

    int index;
}
