/*
 * Declares typed write operations for values to a Writer; each returns a ValueWriter, so calls can
 * be chained.
 */
package app.codec;

import java.io.IOException;
import java.io.Writer;

public interface ValueWriter {
    ValueWriter writeObject(Writer writer, Object value) throws IOException;

    ValueWriter writeBoolean(Writer writer, boolean value) throws IOException;

    ValueWriter writeInt(Writer writer, int value) throws IOException;

    ValueWriter writeLong(Writer writer, long value) throws IOException;

    ValueWriter writeDouble(Writer writer, double value) throws IOException;
}
