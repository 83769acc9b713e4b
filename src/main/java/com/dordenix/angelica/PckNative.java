/*
 * Loads three native libraries in a fixed order when the class is first used, and declares one
 * native method taking a pck path and two string arrays.
 */
package com.dordenix.angelica;

final class PckNative {

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("fmod");
        System.loadLibrary("JadeDynastyClient");
    }

    private PckNative() {
    }

    static native String nativePckWrite(String pckPath, String[] entries, String[] files);
}
