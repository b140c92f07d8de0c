package com.telverel.stubs;

import com.telverel.util.AudioJni;

import org.robolectric.annotation.Implements;

/** Stand-in for the device's native library behind AudioJni (to be filled). */
@Implements(AudioJni.class)
public class ShadowAudioJni {
}
