/*
 * Holds five packed colour ints, each with 0xff in its top byte.
 */
package com.chad.tensuraarchiveboot;

/** Shared ARGB colours. */
final class Palette {
    static final int SAGE = 0xff8ff3ff;
    static final int ELECTRIC_BLUE = 0xff168bff;
    static final int ICE_CYAN = 0xff63d8ff;
    static final int GLOW_WHITE = 0xffd8f6ff;
    static final int SAGE_HEADING_RIM = 0xff3fd8ff;
}
