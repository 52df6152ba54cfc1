package com.mineria.audioplugin;

public final class R {
    private R() {}
}
