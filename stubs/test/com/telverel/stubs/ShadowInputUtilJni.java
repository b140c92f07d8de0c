package com.telverel.stubs;

import com.telverel.util.InputUtilJni;

import org.robolectric.annotation.Implements;

/** Stand-in for the device's native library behind InputUtilJni (to be filled). */
@Implements(InputUtilJni.class)
public class ShadowInputUtilJni {
}
