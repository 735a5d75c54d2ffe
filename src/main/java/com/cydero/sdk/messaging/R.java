package com.cydero.sdk.messaging;

@SuppressWarnings("unused")
public final class R
{
    private R() {}

}
