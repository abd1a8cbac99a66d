/*
 * Gives one lazily created shared instance that forwards main-thread posts to its own
 * HandlerTaskExecutor.
 */
package threading;

import executor.BaseExecutor;

public final class MainTaskExecutor extends BaseExecutor
{
    public static volatile MainTaskExecutor sInstance;

    public final HandlerTaskExecutor delegate;

    public static MainTaskExecutor getInstance()
    {
        if (sInstance != null)
            return sInstance;

        synchronized (MainTaskExecutor.class)
        {
            // Rechecked under the class lock so that threads racing past the first check create
            // only one instance.
            if (sInstance != null)
                return sInstance;

            sInstance = new MainTaskExecutor();
            return sInstance;
        }
    }

    public MainTaskExecutor()
    {
        delegate = new HandlerTaskExecutor();
    }

    public final void postToMainThread(Runnable runnable)
    {
        delegate.postToMainThread(runnable);
    }

}
