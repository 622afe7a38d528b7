/*
 * Maps six close-button placements between small byte codes and hyphenated string identifiers. Two
 * static lookup tables are filled once from values(). The static lookups read these tables and
 * return null for any code or string outside the six.
 */
package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant needs a distinct byte code and identifier, because a repeated key would overwrite
 * the earlier table entry.
 */
public enum MraidButtonPosition {
    BOTTOM_CENTER((byte)1, "bottom-center"),
    BOTTOM_LEFT((byte)2, "bottom-left"),
    BOTTOM_RIGHT((byte)3, "bottom-right"),
    TOP_CENTER((byte)4, "top-center"),
    TOP_LEFT((byte)5, "top-left"),
    TOP_RIGHT((byte)6, "top-right");

    private static final byte MRAID_BUTTON_POSITION_BOTTOM_CENTER = 1;
    private static final String MRAID_BUTTON_POSITION_BOTTOM_CENTER_IDENTIFIER = "bottom-center";

    private static final byte MRAID_BUTTON_POSITION_BOTTOM_LEFT = 2;
    private static final String MRAID_BUTTON_POSITION_BOTTOM_LEFT_IDENTIFIER = "bottom-left";

    private static final byte MRAID_BUTTON_POSITION_BOTTOM_RIGHT = 3;
    private static final String MRAID_BUTTON_POSITION_BOTTOM_RIGHT_IDENTIFIER = "bottom-right";

    private static final byte MRAID_BUTTON_POSITION_TOP_CENTER = 4;
    private static final String MRAID_BUTTON_POSITION_TOP_CENTER_IDENTIFIER = "top-center";

    private static final byte MRAID_BUTTON_POSITION_TOP_LEFT = 5;
    private static final String MRAID_BUTTON_POSITION_TOP_LEFT_IDENTIFIER = "top-left";

    private static final byte MRAID_BUTTON_POSITION_TOP_RIGHT = 6;
    private static final String MRAID_BUTTON_POSITION_TOP_RIGHT_IDENTIFIER = "top-right";

    /**
     * Keyed by the byte widened to int, so a negative or unlisted byte simply finds nothing.
     */
    private static final SparseArray<MraidButtonPosition> MRAID_BUTTON_POSITION_SPARSE_ARRAY =
            new SparseArray<>();
    private static final Map<String, MraidButtonPosition> MRAID_BUTTON_POSITION_IDENTIFIER_MAP =
            new HashMap<>();

    static {
        // Enum constants are built before this static block runs, so values() is complete here and
        // both tables receive all six entries.
        for(MraidButtonPosition position : MraidButtonPosition.values()) {
            MRAID_BUTTON_POSITION_SPARSE_ARRAY.put(position.getValue(), position);
            MRAID_BUTTON_POSITION_IDENTIFIER_MAP.put(position.getIdentifier(), position);
        }
    }

    private byte value;
    private String identifier;

    private MraidButtonPosition(final byte value, final String identifier) {
        setValue(value);
        setIdentifier(identifier);
    }

    public byte getValue() {
        return value;
    }

    private void setValue(final byte value) {
        this.value = value;
    }

    public String getIdentifier() {
        return identifier;
    }

    private void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    /**
     * Overloads the generated valueOf(String), which throws on unknown names; this one returns
     * null instead. For example, valueOf((byte)6) gives TOP_RIGHT and valueOf((byte)7) gives null.
     */
    public static MraidButtonPosition valueOf(final byte value) {
        return MRAID_BUTTON_POSITION_SPARSE_ARRAY.get(value);
    }

    /**
     * Matches the exact lowercase string, so "top-right" gives TOP_RIGHT while "TOP_RIGHT" or null
     * gives null.
     */
    public static MraidButtonPosition forValue(final String identifier) {
        return MRAID_BUTTON_POSITION_IDENTIFIER_MAP.get(identifier);
    }
}
