package com.telverel.stubs;

import com.telverel.util.FbJni;

import org.robolectric.annotation.Implements;

/** Stand-in for the device's native library behind FbJni (to be filled). */
@Implements(FbJni.class)
public class ShadowFbJni {
}
