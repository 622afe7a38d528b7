// Stand-in for the Facebook Audience Network SDK's Ad interface (not the real SDK): the common type of the ads passed to listeners.
package com.facebook.ads;

public interface Ad
{
}
