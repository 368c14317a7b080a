/*
 * Supplies the current thread's ThreadLocalRandom as the Random returned by c().
 */
package random;

import d7.g_2;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends e7.a_2 {

    @Override
    public Random c() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        g_2.d(current, "current()");
        return current;
    }
}
