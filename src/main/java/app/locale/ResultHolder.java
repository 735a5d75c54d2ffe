/*
 * Stores the latest published result and delivers it when ready is set, but only after busy has
 * cleared.
 */
package app.locale;

public final class ResultHolder
{
    public boolean ready;
    public HeldResult result = null;
    public boolean busy;

    public final void publish(HeldResult result)
    {
        boolean deliver = false;
        synchronized (this)
        {
            // An interrupt does not end the wait; busy is simply checked again.
            while (busy)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e1)
                {
                }
            }

            // Compared by reference, so publishing the same object again delivers nothing.
            if (ResultHolder.this.result != result)
            {
                ResultHolder.this.result = result;
                deliver = ready;
            }
        }
        // Delivered outside the lock.
        if (deliver)
        {
            result.deliver();
        }
    }
}
