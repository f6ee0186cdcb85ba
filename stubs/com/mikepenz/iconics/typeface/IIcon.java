// Stand-in for Android-Iconics (com.mikepenz:iconics-core): one icon of an icon font, a character of its typeface.
package com.mikepenz.iconics.typeface;

public interface IIcon {
    /** The icon's key, the font's mapping prefix, an underscore and the icon's name (e.g. gmi_delete). */
    String getName();

    char getCharacter();

    ITypeface getTypeface();
}
