/*
 * Wraps text with Unicode direction marks so it keeps its own direction inside a left-to-right or
 * right-to-left context. unicodeWrap estimates the text's direction with a first-strong heuristic.
 * It places LRM or RLM before and after the text based on entry and exit direction, and it
 * surrounds the text with an embedding plus PDF when its direction differs from the context.
 * getEntryDirection scans forward and getExitDirection scans backward with a BidiClassifier,
 * tracking embedding levels opened by LRE/LRO/RLE/RLO and closed by PDF. The two shared instances
 * cover the two contexts.
 */
package app.text;

import android.text.SpannableStringBuilder;

public final class BidiFormatter {
    public static final BidiFormatter LTR_INSTANCE;
    public static final String LRM_STRING;
    public static final BidiFormatter RTL_INSTANCE;
    public static final String RLM_STRING;
    /**
     * True when the surrounding text is right-to-left; it picks between LRM and RLM and decides
     * when an embedding is needed.
     */
    public final boolean isRtlContext;

    static {
        DirectionHeuristic defaultHeuristic = DirectionHeuristics.FIRSTSTRONG_LTR;
        // Left-to-right mark
        LRM_STRING = Character.toString('\u200e');
        // Right-to-left mark
        RLM_STRING = Character.toString('\u200f');
        LTR_INSTANCE = new BidiFormatter(false);
        RTL_INSTANCE = new BidiFormatter(true);
    }

    public BidiFormatter(boolean rtlContext) {
        DirectionHeuristic ltrHeuristic = DirectionHeuristics.LTR;
        this.isRtlContext = rtlContext;
    }

    // Direction of the text at its start: 1 for RTL, -1 for LTR, 0 if unknown
    public static int getEntryDirection(CharSequence text) {
        BidiClassifier classifier = new BidiClassifier(text);
        classifier.index = 0;
        int firstNonEmptyLevel = 0;
        int levelDirection = 0;
        int embeddingLevel = 0;
        // The scan ends at the end of text or once a character has been recorded at a non-zero
        // embedding level.
        while (true) {
            int index = classifier.index;
            if (index >= classifier.length || firstNonEmptyLevel != 0) {
                break;
            }
            CharSequence chars = classifier.text;
            byte directionality;
            // A high surrogate is read as a full code point and the index skips both chars, so a
            // supplementary character is classified once.
            if (Character.isHighSurrogate(classifier.lastChar = chars.charAt(index))) {
                int codePoint = Character.codePointAt(chars, classifier.index);
                int current = classifier.index;
                classifier.index = Character.charCount(codePoint) + current;
                directionality = Character.getDirectionality(codePoint);
            } else {
                classifier.index++;
                char lastChar = classifier.lastChar;
                // Characters below U+0700 are classified through the classifier's table instead of
                // Character.getDirectionality.
                if (lastChar < '\u0700') {
                    directionality = BidiClassifier.LOW_DIRECTIONALITIES[lastChar];
                } else {
                    directionality = Character.getDirectionality(lastChar);
                }
            }
            if (directionality != 0) {
                if (directionality != 1 && directionality != 2) {
                    // Boundary neutral
                    if (directionality == 9) {
                        continue;
                    }
                    switch (directionality) {
                        case 14:
                        case 15:
                            // LRE or LRO opens a level and remembers left-to-right as the
                            // direction of the newest embedding; continue skips recording a level.
                            embeddingLevel++;
                            levelDirection = -1;
                            continue;
                        case 16:
                        case 17:
                            embeddingLevel++;
                            levelDirection = 1;
                            continue;
                        case 18:
                            // PDF closes a level and clears the remembered direction, so the
                            // backward walk must find which embedding is still open.
                            embeddingLevel--;
                            levelDirection = 0;
                            continue;
                        default:
                            break;
                    }
                } else if (embeddingLevel == 0) {
                    // An R or AL character outside any embedding decides the answer at once:
                    // right-to-left.
                    return 1;
                }
            } else if (embeddingLevel == 0) {
                return -1;
            }
            // Weak, neutral, or strong characters inside an embedding record the current level; a
            // non-zero level stops the forward scan.
            firstNonEmptyLevel = embeddingLevel;
        }
        if (firstNonEmptyLevel != 0) {
            if (levelDirection != 0) {
                return levelDirection;
            }
            // Walk back to find the embedding that opened the first strong character
            while (classifier.index > 0) {
                switch (classifier.previousDirectionality()) {
                    case 14:
                    case 15:
                        if (firstNonEmptyLevel == embeddingLevel) {
                            return -1;
                        }
                        break;
                    case 16:
                    case 17:
                        if (firstNonEmptyLevel == embeddingLevel) {
                            return 1;
                        }
                        break;
                    case 18:
                        embeddingLevel++;
                        continue;
                    default:
                        continue;
                }
                embeddingLevel--;
            }
        }
        // Empty text, or text with no strong character and no open embedding, gives 0.
        return 0;
    }

    // Direction of the text at its end: 1 for RTL, -1 for LTR, 0 if unknown
    public static int getExitDirection(CharSequence text) {
        BidiClassifier classifier = new BidiClassifier(text);
        classifier.index = classifier.length;
        int embeddingLevel = 0;
        // Restarting outer resets lastNonEmptyLevel to the current level. For "RLE L PDF" the scan
        // meets PDF (level 1), then L at level 1 restarts with lastNonEmptyLevel 1, and RLE
        // matches that level, so the result is 1.
        outer: while (true) {
            int lastNonEmptyLevel = embeddingLevel;
            while (classifier.index > 0) {
                byte directionality = classifier.previousDirectionality();
                if (directionality != 0) {
                    if (directionality != 1 && directionality != 2) {
                        if (directionality != 9) {
                            switch (directionality) {
                                case 14:
                                case 15:
                                    if (lastNonEmptyLevel == embeddingLevel) {
                                        return -1;
                                    }
                                    break;
                                case 16:
                                case 17:
                                    if (lastNonEmptyLevel == embeddingLevel) {
                                        return 1;
                                    }
                                    break;
                                case 18:
                                    embeddingLevel++;
                                    continue;
                                default:
                                    if (lastNonEmptyLevel == 0) {
                                        continue outer;
                                    }
                                    continue;
                            }
                            embeddingLevel--;
                        }
                        continue;
                    }
                    if (embeddingLevel != 0) {
                        if (lastNonEmptyLevel == 0) {
                            continue outer;
                        }
                        continue;
                    }
                    return 1;
                }
                if (embeddingLevel == 0) {
                    return -1;
                }
                if (lastNonEmptyLevel == 0) {
                    continue outer;
                }
            }
            // Reaching the start without a match leaves the exit direction unknown.
            return 0;
        }
    }

    public final SpannableStringBuilder unicodeWrap(CharSequence str) {
        DirectionHeuristic defaultHeuristic = DirectionHeuristics.FIRSTSTRONG_LTR;

        if (str == null) {
            // Null input gives null rather than an empty builder.
            return null;
        }
        boolean isRtl = defaultHeuristic.isRtl(str, str.length());

        SpannableStringBuilder spanned = new SpannableStringBuilder();

        // Leading direction mark
        boolean isRtl1 = (isRtl ? DirectionHeuristics.RTL : DirectionHeuristics.LTR).isRtl(str, str.length());
        // In an LTR context an LRM is prepended when the text reads or starts right-to-left, and
        // in an RTL context an RLM is prepended when it reads or starts left-to-right; otherwise
        // nothing is added.
        spanned.append(
                !isRtlContext && (isRtl1 || getEntryDirection(str) == 1)
                        ? LRM_STRING
                        : isRtlContext && (!isRtl1 || getEntryDirection(str) == -1)
                        ? RLM_STRING : "");

        // Right-to-left text in an LTR context becomes RLE, text, PDF; matching directions are
        // appended unwrapped.
        if (isRtl != isRtlContext) {
            spanned.append(
                    // Unicode directional formatting characters.
                    isRtl ? '\u202B' // RLE = isRtl
                            : '\u202A'); // LRE = !isRtl
            spanned.append(str);
            spanned.append('\u202C'); // PDF
        } else {
            spanned.append(str);
        }

        // Trailing direction mark
        boolean isRtl2 = (isRtl ? DirectionHeuristics.RTL : DirectionHeuristics.LTR).isRtl(str, str.length());
        // The trailing mark follows the same rule as the leading one but uses the exit direction.
        spanned.append(
                !isRtlContext && (isRtl2 || getExitDirection(str) == 1)
                        ? LRM_STRING
                        : isRtlContext && (!isRtl2 || getExitDirection(str) == -1)
                        ? RLM_STRING : "");

        return spanned;
    }
}
