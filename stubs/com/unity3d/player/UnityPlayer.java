// Stand-in for the Unity player's UnityPlayer class (not the real Unity player): the current activity, and messages sent to
// Unity game objects, which are printed and kept in `sent` as {gameObject, method, message}.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnityPlayer
{
    public static Activity currentActivity;

    /** Every message sent, in order, as {gameObject, method, message}. */
    public static final List<String[]> sent = Collections.synchronizedList( new ArrayList<>() );

    private UnityPlayer() {}

    public static void UnitySendMessage( String gameObject, String method, String message )
    {
        System.out.println( "UnitySendMessage " + gameObject + "." + method + "(" + message + ")" );
        sent.add( new String[] { gameObject, method, message } );
    }
}
