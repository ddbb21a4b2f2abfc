package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * The part of the app that owns the audio cache and its downloads; the screen keeps the one it
 * is bound to.
 */
public interface CacheController {
}
