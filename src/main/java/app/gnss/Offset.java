package app.gnss;

/**
 * Plain pair of a count and a value, with no behavior.
 */
public final class Offset {
   public int count;
   public long value;
}
