// Stand-in for the Material Design Iconic typeface (com.mikepenz:material-design-iconic-typeface): the icons the app names, each a distinct symbol of the font in assets/fonts/.
package com.mikepenz.material_design_iconic_typeface_library;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

/**
 * The font file is a copy of DejaVu Sans under this font's name; each icon is a symbol of it that
 * looks like the icon's meaning where the font has one.
 */
public class MaterialDesignIconic implements ITypeface {

    private static final String TTF_FILE = "fonts/material-design-iconic-font.ttf";
    private static final String MAPPING_PREFIX = "gmi";
    private static final MaterialDesignIconic FONT = new MaterialDesignIconic();

    private static Typeface sTypeface;

    @Override
    public String getMappingPrefix() {
        return MAPPING_PREFIX;
    }

    @Override
    public IIcon getIcon(String key) {
        // An unknown key gives null in this stub, found by scanning the enum names, whereas the
        // library's own lookup goes through the enum's valueOf and so throws
        // IllegalArgumentException.
        for (Icon icon : Icon.values()) {
            if (icon.name().equals(key)) {
                return icon;
            }
        }
        return null;
    }

    /** Loaded from the app's assets once, then shared. */
    @Override
    public Typeface getTypeface(Context context) {
        synchronized (MaterialDesignIconic.class) {
            if (sTypeface == null) {
                sTypeface = Typeface.createFromAsset(context.getAssets(), TTF_FILE);
            }
            return sTypeface;
        }
    }

    public enum Icon implements IIcon {
        /**
         * These codes are ordinary Unicode symbols, whereas the library's icons sit at private-use
         * code points of its own font.
         */
        gmi_alert_circle('\u26a0'),
        gmi_archive('\u25eb'),
        gmi_arrow_back('\u21a9'),
        gmi_arrow_left('\u2190'),
        gmi_arrow_right('\u2192'),
        gmi_assignment('\u2630'),
        gmi_bug('\u2623'),
        gmi_calendar('\u25a6'),
        gmi_camera_alt('\u25c9'),
        gmi_check('\u2713'),
        gmi_check_circle('\u2714'),
        gmi_chevron_right('\u203a'),
        gmi_close('\u2715'),
        gmi_close_circle('\u2297'),
        gmi_cloud('\u2601'),
        gmi_collection_plus('\u229e'),
        gmi_collection_text('\u25a4'),
        gmi_comment('\u275d'),
        gmi_copy('\u2750'),
        gmi_cut('\u2702'),
        gmi_delete('\u232b'),
        gmi_dialpad('\u283f'),
        gmi_edit('\u270e'),
        gmi_fast_forward('\u226b'),
        gmi_fast_rewind('\u226a'),
        gmi_file('\u25af'),
        gmi_file_add('\u2295'),
        gmi_filter_list('\u2261'),
        gmi_folder('\u25b0'),
        gmi_globe('\u2641'),
        gmi_help('?'),
        gmi_info('\u2139'),
        gmi_info_outline('\u2148'),
        gmi_layers('\u2263'),
        gmi_long_arrow_down('\u2b07'),
        gmi_long_arrow_left('\u27f5'),
        gmi_long_arrow_right('\u27f6'),
        gmi_long_arrow_up('\u2b06'),
        gmi_mood('\u263a'),
        gmi_notifications('\u2691'),
        gmi_paste('\u25a3'),
        gmi_play_circle('\u25b6'),
        gmi_play_circle_outline('\u25b7'),
        gmi_plus('\u271a'),
        gmi_refresh('\u21bb'),
        gmi_search('\u26b2'),
        gmi_search_for('\u25ce'),
        gmi_settings('\u2699'),
        gmi_shield_security('\u2617'),
        gmi_skip_next('\u21e5'),
        gmi_skip_previous('\u21e4'),
        gmi_stop('\u25a0');

        private final char mCharacter;

        Icon(char character) {
            mCharacter = character;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public char getCharacter() {
            return mCharacter;
        }

        @Override
        public ITypeface getTypeface() {
            return FONT;
        }
    }
}
