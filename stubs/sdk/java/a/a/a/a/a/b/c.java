// Stand-in for the mobius ad core (names as its callers use them): c.a_2.a.a(Runnable) runs the task on the main thread.
package a.a.a.a.a.b;

import android.os.Handler;
import android.os.Looper;

public class c {
    public static class a_2 {
        public static final a_2 a = new a_2();
        private final Handler main = new Handler(Looper.getMainLooper());

        public void a(Runnable task) {
            if (Looper.myLooper() == Looper.getMainLooper()) task.run();
            else main.post(task);
        }
    }
}
