// Stand-in for Universal Image Loader's ImageScaleType under its obfuscated name: the constants used, handed on by name.
package com.b.a.b.a;

public enum d {
    IN_SAMPLE_POWER_OF_2, IN_SAMPLE_INT
}
