package com.mideria.mcm;

/**
 * Marks the keystore implementations the host thread can be started with.
 */
public interface ActivityMarker
{
}
