package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

/**
 * Hands controllers to the activities that show them: an intent carries only the int id.
 */
public final class MraidData
{
    private static final MraidData INSTANCE = new MraidData();
    /**
     * Every access holds this object's lock.
     */
    private final SparseArray<MraidViewController<?>> controllers = new SparseArray<>();

    private MraidData()
    {
    }

    public static MraidData getInstance()
    {
        return INSTANCE;
    }

    /**
     * null for an id never stored or already removed.
     */
    public synchronized MraidViewController<?> get(final int id)
    {
        return controllers.get(id);
    }

    public synchronized void remove(final int id)
    {
        controllers.remove(id);
    }
}
