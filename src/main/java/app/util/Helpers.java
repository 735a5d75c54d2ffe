/*
 * Small stateless helpers that build strings with StringBuilder, combine hashes as (hash + base) *
 * multiplier, and create Bundle, BillingResult and protobuf field descriptor values.
 */
package app.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingResult;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.proto.AtProtobuf;

import java.util.List;

/**
 * Shared helper methods.
 */
public abstract class Helpers {
    /**
     * capacity only presizes the builder and never limits the output: (4, 7, "ab") gives "ab7".
     */
    public static String buildSizedString(int capacity, int x, String text) {
        return new StringBuilder(capacity).append(text).append(x)
                .toString();
    }

    public static String appendIntToString(int value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    /**
     * Integer.hashCode returns the value itself, so (5, 31, 17) gives (5 + 31) * 17 = 612; the
     * product wraps on int overflow.
     */
    public static int mixIntHash(int value, int base, int multiplier) {
        return (Integer.hashCode(value) + base) * multiplier;
    }

    public static String concatWithInt(int value, String first, String second) {
        return new StringBuilder(first).append(value).append(second).toString();
    }

    /**
     * text must be non-null, and the result wraps on overflow like the other mix methods.
     */
    public static int mixStringHash(int base, int multiplier, String text) {
        return (text.hashCode() + base) * multiplier;
    }

    /**
     * Integer division truncates before extra is added: (10, 3, 4, 2, 5) gives 30 / 4 = 7, plus 2
     * is 9, and max(9, 5) = 9.
     */
    public static int scaledMax(int actual, int scale, int divisor, int extra, int floor) {
        return Math.max(actual * scale / divisor + extra, floor);
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, so (0, 1, true) returns 1231.
     */
    public static int mixBoolHash(int base, int multiplier, boolean flag) {
        return (Boolean.hashCode(flag) + base) * multiplier;
    }

    /**
     * A null text becomes the string "null", so (3, null) returns 7.
     */
    public static int lengthPlus(int base, String text) {
        return String.valueOf(text)
                .length() + base;
    }

    public static String concatTwo(String a, String b) {
        return a + b;
    }

    public static Bundle bundleWithString(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    public static String concatMixed(int value, String before, String between, int suffix) {
        return new StringBuilder(before).append(value).append(between).append(suffix).toString();
    }

    /**
     * The fragment is appended through its toString, and a null fragment appears as "null".
     */
    public static String fragmentString(String prefix, Fragment fragment, String suffix) {
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }

    public static int mixListHash(List list, int base, int multiplier) {
        return (list.hashCode() + base) * multiplier;
    }

    public static String concatStrings(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    /**
     * Unlike appendFour, this only mutates sb and returns nothing.
     */
    public static void appendAllFour(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }

    /**
     * This and the following builder helpers modify the passed sb in place before returning its
     * contents.
     */
    public static String appendIntAndString(StringBuilder sb, int value, String text) {
        sb.append(value);
        sb.append(text);
        return sb.toString();
    }

    public static String appendTwo(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String appendFour(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
        return sb.toString();
    }

    public static StringBuilder newBuilderFive(String a, String b, String c, String d, String e)
    {
        StringBuilder builder = new StringBuilder(a);
        builder.append(b);
        builder.append(c);
        builder.append(d);
        builder.append(e);
        return builder;
    }

    /**
     * Sets only the response code and debug message on a fresh builder.
     */
    public static BillingResult buildBillingResult(int responseCode, String debugMessage) {
        BillingResult.Builder bResultBuilder = BillingResult.newBuilder();
        bResultBuilder.setResponseCode(responseCode);
        bResultBuilder.setDebugMessage(debugMessage);
        return bResultBuilder.build();
    }

    public static StringBuilder newBuilderThree(String part1, String part2, String part3) {
        StringBuilder builder = new StringBuilder(part1);
        builder.append(part2);
        builder.append(part3);
        return builder;
    }

    /**
     * Attaches a protobuf tag annotation to the field being built and then builds it.
     */
    public static FieldDescriptor withProtobufTag(int tag, FieldDescriptor.Builder builder) {
        return builder.withProperty(AtProtobuf.builder().tag(tag).build()).build();
    }

    public static String concatThree(String part1, String part2, String part3) {
        return part1 + part2 + part3;
    }
}
