/*
 * Holds the settings used to lay out text: a paint, a direction heuristic, a line-break strategy
 * and a hyphenation frequency. Values are either given directly or copied from a platform
 * PrecomputedText.Params. equals and hashCode look at the paint's text attributes rather than its
 * identity, so two TextPaint objects with the same settings compare equal.
 */
package app.text;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import app.compat.TextBuilderApi;
import app.hashing.HashUtils;

public final class TextLayoutParams {
    public final TextPaint mPaint;
    public final TextDirectionHeuristic mTextDir;
    public final int mLineBreakStrategy;
    public final int mHyphenationFrequency;

    public TextLayoutParams(final TextPaint paint,
                            final TextDirectionHeuristic textDir,
                            final int strategy,
                            final int frequency) {
        if (Build.VERSION.SDK_INT >= 29) {
            // Builds the platform parameters; the result is not kept
            TextBuilderApi.build(TextBuilderApi.newBuilder(paint)
                    .setBreakStrategy(strategy)
                    .setHyphenationFrequency(frequency)
                    .setTextDirection(textDir));
        }
        mPaint = paint;
        mTextDir = textDir;
        mLineBreakStrategy = strategy;
        mHyphenationFrequency = frequency;
    }

    /**
     * Copies the values of platform {@link PrecomputedText.Params}.
     */
    public TextLayoutParams(final PrecomputedText.Params wrapped) {
        // PrecomputedText.Params exists only from API 28, so this constructor needs that level;
        // the four values are read straight from it.
        mPaint = wrapped.getTextPaint();
        mTextDir = wrapped.getTextDirection();
        mLineBreakStrategy = wrapped.getBreakStrategy();
        mHyphenationFrequency = wrapped.getHyphenationFrequency();
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TextLayoutParams)) {
            return false;
        }
        TextLayoutParams param = (TextLayoutParams) o;

        // The two ints are compared first because they are cheapest.
        if (mLineBreakStrategy != param.mLineBreakStrategy
                || mHyphenationFrequency != param.mHyphenationFrequency) {
            return false;
        }
        // Font feature settings go through TextUtils.equals, so two null settings match; locales
        // are compared as whole lists.
        if (mPaint.getTextSize() != param.mPaint.getTextSize()
                || mPaint.getTextScaleX() != param.mPaint.getTextScaleX()
                || mPaint.getTextSkewX() != param.mPaint.getTextSkewX()
                || mPaint.getLetterSpacing() != param.mPaint.getLetterSpacing()
                || mPaint.isElegantTextHeight() != param.mPaint.isElegantTextHeight()
                || !TextUtils.equals(mPaint.getFontFeatureSettings(),
                param.mPaint.getFontFeatureSettings())
                || mPaint.getFlags() != param.mPaint.getFlags()
                || !mPaint.getTextLocales().equals(param.mPaint.getTextLocales())) {
            return false;
        }
        // A null typeface equals only another null typeface.
        if (mPaint.getTypeface() == null) {
            if (param.mPaint.getTypeface() != null) {
                return false;
            }
        } else if (!mPaint.getTypeface().equals(param.mPaint.getTypeface())) {
            return false;
        }

        // The direction heuristic is compared by reference, so only the same instance matches.
        return mTextDir == param.mTextDir;
    }

    @Override
    public final int hashCode() {
        // Every value hashed here is also compared in equals, so equal objects hash alike; font
        // feature settings are compared but not hashed.
        return HashUtils.hashObjects(new Object[] {mPaint.getTextSize(), mPaint.getTextScaleX(),
                mPaint.getTextSkewX(), mPaint.getLetterSpacing(), mPaint.getFlags(),
                mPaint.getTextLocales(), mPaint.getTypeface(), mPaint.isElegantTextHeight(),
                mTextDir, mLineBreakStrategy, mHyphenationFrequency});
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("textSize=" + mPaint.getTextSize());
        builder.append(", textScaleX=" + mPaint.getTextScaleX());
        builder.append(", textSkewX=" + mPaint.getTextSkewX());
        builder.append(", letterSpacing=" + mPaint.getLetterSpacing());
        builder.append(", elegantTextHeight=" + mPaint.isElegantTextHeight());
        builder.append(", textLocale=" + mPaint.getTextLocales());
        builder.append(", typeface=" + mPaint.getTypeface());
        // getFontVariationSettings exists from API 26, so it is printed only there; equals and
        // hashCode ignore it.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.append(", variationSettings=" + mPaint.getFontVariationSettings());
        }
        builder.append(", textDir=" + mTextDir);
        builder.append(", breakStrategy=" + mLineBreakStrategy);
        builder.append(", hyphenationFrequency=" + mHyphenationFrequency);
        builder.append("}");
        return builder.toString();
    }
}
