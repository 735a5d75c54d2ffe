/*
 * Runs LocaleSupport.init when the class is initialized; equals returns false for non-sentinels,
 * while comparing with a sentinel, hashCode and toString all throw NullPointerException.
 */
package app.locale;

public final class LocaleSentinel
{
    static
    {
        LocaleSupport.init();
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (obj instanceof LocaleSentinel)
        {
            ((LocaleSentinel)obj).getClass();
            throw null;
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        throw null;
    }

    @Override
    public final String toString()
    {
        throw null;
    }
}
