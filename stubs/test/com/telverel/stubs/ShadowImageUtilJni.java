package com.telverel.stubs;

import com.telverel.util.ImageUtilJni;

import org.robolectric.annotation.Implements;

/** Stand-in for the device's native library behind ImageUtilJni (to be filled). */
@Implements(ImageUtilJni.class)
public class ShadowImageUtilJni {
}
