package app.font;

import androidx.collection.SimpleArrayMap;
import androidx.core.util.Consumer;

import app.holder.ValueHolder;

import java.util.ArrayList;

/**
 * A consumer of font loading results. Depending on the {@link #mode}, the result is handed to a
 * {@link ValueHolder} (0), or to the callbacks pending in {@link FontLoader#pendingCallbacks} (1).
 */
public final class FontResultConsumer implements Consumer {

    /**
     * The holder (mode 0) or the pending callbacks key (mode 1).
     */
    public final Object key;

    /**
     * The mode.
     */
    public final int mode;

    @Override
    public final void accept(Object value) {
        switch (mode) {
            case 0:
                TypefaceResult typeface = (TypefaceResult) value;
                // A null result is replaced with TypefaceResult(-3), so the holder never receives
                // null.
                if (typeface == null) {
                    typeface = new TypefaceResult(-3);
                }
                ((ValueHolder) key).setValue(typeface);
                break;
            default:
                TypefaceResult result = (TypefaceResult) value;
                Object lock = FontLoader.lock;
                ArrayList callbacks;
                // The lookup and removal happen under FontLoader.lock, so only one consumer per
                // key takes the callback list.
                synchronized (lock) {
                    SimpleArrayMap pending = FontLoader.pendingCallbacks;
                    ArrayList found =
                            (ArrayList) pending.getOrDefault((String) this.key, null);
                    // No entry means the callbacks were already taken or never registered; nothing
                    // runs.
                    if (found == null) {
                        return;
                    }
                    pending.remove((String) this.key);
                    callbacks = found;
                }
                // Callbacks run after the lock is released, so other threads can register
                // callbacks while these run.
                int index = 0;
                while (true) {
                    ArrayList current = callbacks;
                    // Every callback gets the same result object, in registration order.
                    if (index < current.size()) {
                        ((Consumer) current.get(index))
                                .accept(result);
                        index++;
                    } else {
                        return;
                    }
                }
        }
    }

    /**
     * Create an instance of this class.
     *
     * @param mode The mode checked in {@link #accept}.
     * @param key The key used in {@link #accept}.
     */
    public FontResultConsumer(int mode, Object key) {
        this.mode = mode;
        this.key = key;
    }
}
