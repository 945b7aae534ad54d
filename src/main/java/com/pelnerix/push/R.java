package com.pelnerix.push;

public final class R {
    private R() {}
}
