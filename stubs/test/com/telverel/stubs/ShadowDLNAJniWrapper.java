package com.telverel.stubs;

import com.telverel.util.DLNAJniWrapper;

import org.robolectric.annotation.Implements;

/** Stand-in for the device's native library behind DLNAJniWrapper (to be filled). */
@Implements(DLNAJniWrapper.class)
public class ShadowDLNAJniWrapper {
}
