package com.telverel.stubs;

import com.telverel.util.CheckNeonJni;

import org.robolectric.annotation.Implements;

/** Stand-in for the device's native library behind CheckNeonJni (to be filled). */
@Implements(CheckNeonJni.class)
public class ShadowCheckNeonJni {
}
