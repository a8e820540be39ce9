package com.ixtefen.fernhillscada;

/** Reads what the stand-in engine holds for an app, as one line. */
final class EngineProbe {
    static native String describe(long appHandle);
}
