package com.telverel.stubs;

import com.telverel.util.TurboJpegDecodeJni;

import org.robolectric.annotation.Implements;

/** Stand-in for the device's native library behind TurboJpegDecodeJni (to be filled). */
@Implements(TurboJpegDecodeJni.class)
public class ShadowTurboJpegDecodeJni {
}
