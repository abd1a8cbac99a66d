/*
 * Returns the calling thread's ThreadLocalRandom after passing it to m4.a_2.e with "current()".
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends t4.a_2 {
    @Override
    public final Random a() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        m4.a_2.e("current()", current);
        return current;
    }
}
