/*
 * Posts runnables to the main thread through one Handler on the main Looper, created on first use
 * and then reused. It also tells whether the caller is on the main thread.
 */
package threading;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;

import executor.BaseExecutor;

public final class HandlerTaskExecutor extends BaseExecutor
{
    public final Object lock = new Object();

    public volatile Handler mainHandler;

    public HandlerTaskExecutor()
    {
        // the pool is created but not kept
        Executors.newFixedThreadPool(4, new PoolThreadFactory());
    }

    // asynchronous Handler; before API 28 through the hidden constructor
    public static Handler createMainHandler(Looper looper)
    {
        if (Build.VERSION.SDK_INT < 28)
        {
            try
            {
                // Any reflection failure is swallowed and falls through to a plain Handler on the
                // same looper.
                return Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class).newInstance(looper, null, Boolean.TRUE);
            }
            catch (NoSuchMethodException ignored)
            {
            }
            catch (IllegalAccessException ignored)
            {
            }
            catch (InstantiationException ignored)
            {
            }
            catch (InvocationTargetException ignored)
            {
            }
        }
        else
            return AsyncHandlerFactory.create(looper);

        return new Handler(looper);
    }

    public final void postToMainThread(Runnable runnable)
    {
        // Double-checked locking: the unlocked check skips the lock once the handler exists, and
        // the locked check stops two threads from both creating one. The field is volatile, so the
        // stored handler is visible to other threads.
        if (mainHandler == null)
        {
            synchronized (lock)
            {
                if (mainHandler == null)
                    mainHandler = createMainHandler(Looper.getMainLooper());
            }
        }

        mainHandler.post(runnable);
    }

    public final boolean isMainThread()
    {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
