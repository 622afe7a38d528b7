package com.cyreno.advertising;

/**
 * Handed in by the game with the controller; the controller only keeps it.
 */
public interface AdTestListener2
{
}
