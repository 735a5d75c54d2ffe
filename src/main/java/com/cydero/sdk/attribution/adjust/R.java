package com.cydero.sdk.attribution.adjust;

@SuppressWarnings("unused")
public final class R
{
    private R() {}

}
