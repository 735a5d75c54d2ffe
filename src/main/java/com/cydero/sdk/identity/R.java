package com.cydero.sdk.identity;

@SuppressWarnings("unused")
public final class R
{
    private R() {}

}
