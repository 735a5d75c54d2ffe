package app.font;

import android.content.Context;

import app.prefs.PrefsWriteState;

import java.util.concurrent.Callable;

/**
 * A callable that loads a typeface.
 */
public final class FontLoadCallable implements Callable {

    /**
     * The mode, and fields needed by {@link #call}.
     */
    public final int mode;
    public final Context context;
    public final int requestId;
    public final PrefsWriteState request;
    public final String typefaceName;

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object call() {
        // In mode 0, exceptions from the loader propagate to the caller of call(). Other modes
        // catch every Throwable, including Errors.
        switch (mode) {
            case 0:
                return FontLoader
                        .loadTypeface(this.typefaceName, this.context, this.request,
                                this.requestId);
            default:
                // Any failure is reported as an error result
                TypefaceResult typeface;
                try {
                    typeface = FontLoader
                            .loadTypeface(this.typefaceName, this.context, this.request,
                                    this.requestId);
                } catch (Throwable throwable) {
                    // -3 is the same code loadTypeface itself returns when creation fails, so
                    // callers see one code for both.
                    typeface = new TypefaceResult(-3);
                }
                return typeface;
        }
    }

    /**
     * Create an instance of this class.
     *
     * @param name The name of the typeface.
     * @param context The context.
     * @param request The font request.
     * @param id The value passed on to the loader.
     * @param mode The mode checked in {@link #call}.
     */
    public FontLoadCallable(String name, Context context, PrefsWriteState request, int id,
            int mode) {
        this.mode = mode;
        typefaceName = name;
        this.context = context;
        this.request = request;
        // The id reaches loadTypeface as its weight argument.
        requestId = id;
    }
}
