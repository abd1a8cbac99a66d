/*
 * Base type for objects that write themselves into a ByteBuffer; capacity is public.
 */
package app.gnss;

import java.nio.ByteBuffer;

public abstract class BufferWriter {
   public int capacity;

   public BufferWriter() {
   }

   public abstract void write(ByteBuffer buffer);
}
