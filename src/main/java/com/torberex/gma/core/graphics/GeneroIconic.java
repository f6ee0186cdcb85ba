/*
 * Maps icon names to Material Design Iconic glyphs through a single lookup table keyed by name.
 * The nested enum pairs each Genero icon name with a glyph. Its static block fills the table once,
 * when the enum class is initialised: first with the lowercase enum names, then with every library
 * icon name minus its first four characters. findIcon is the only read path and returns whatever
 * the table holds for the exact string given.
 */
package com.torberex.gma.core.graphics;

import com.torberex.gma.core.android.Log;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.util.HashMap;
import java.util.Locale;

public class GeneroIconic {
    public enum Icon {
        /**
         * Several constants share one glyph: DELETE, DELETE2, GARBAGE, CLEAR and ERASER all
         * resolve to gmi_delete, and NEXT, NEXTROW, NEXTTAB and GOFORW all resolve to
         * gmi_long_arrow_right.
         */
        ABOUT(MaterialDesignIconic.Icon.gmi_info_outline),
        ACCEPT(MaterialDesignIconic.Icon.gmi_check),
        ARRLEFT(MaterialDesignIconic.Icon.gmi_long_arrow_left),
        ARRRIGHT(MaterialDesignIconic.Icon.gmi_long_arrow_right),
        ARRDOWN(MaterialDesignIconic.Icon.gmi_long_arrow_down),
        ARRUP(MaterialDesignIconic.Icon.gmi_long_arrow_up),
        ATTENTION(MaterialDesignIconic.Icon.gmi_alert_circle),
        BALLOON(MaterialDesignIconic.Icon.gmi_comment),
        BELL(MaterialDesignIconic.Icon.gmi_notifications),
        CALENDAR(MaterialDesignIconic.Icon.gmi_calendar),
        CAMERA(MaterialDesignIconic.Icon.gmi_camera_alt),
        CANCEL(MaterialDesignIconic.Icon.gmi_close),
        CIRCLE(MaterialDesignIconic.Icon.gmi_check_circle),
        DELETE(MaterialDesignIconic.Icon.gmi_delete),
        DELETE2(MaterialDesignIconic.Icon.gmi_delete),
        GARBAGE(MaterialDesignIconic.Icon.gmi_delete),
        FOLDER(MaterialDesignIconic.Icon.gmi_folder),
        DIROPEN(MaterialDesignIconic.Icon.gmi_folder),
        FILTER(MaterialDesignIconic.Icon.gmi_filter_list),
        CLEAR(MaterialDesignIconic.Icon.gmi_delete),
        ERASER(MaterialDesignIconic.Icon.gmi_delete),
        EDIT(MaterialDesignIconic.Icon.gmi_edit),
        EXIT(MaterialDesignIconic.Icon.gmi_close),
        EXIT2(MaterialDesignIconic.Icon.gmi_close_circle),
        FILE(MaterialDesignIconic.Icon.gmi_file),
        FILENEW(MaterialDesignIconic.Icon.gmi_file_add),
        FILE_NEW(MaterialDesignIconic.Icon.gmi_file_add),
        FIRST(MaterialDesignIconic.Icon.gmi_skip_previous),
        LAST(MaterialDesignIconic.Icon.gmi_skip_next),
        FORWIND(MaterialDesignIconic.Icon.gmi_fast_forward),
        REWIND(MaterialDesignIconic.Icon.gmi_fast_rewind),
        NEXT(MaterialDesignIconic.Icon.gmi_long_arrow_right),
        PREV(MaterialDesignIconic.Icon.gmi_long_arrow_left),
        SMILEY(MaterialDesignIconic.Icon.gmi_mood),
        INSERT(MaterialDesignIconic.Icon.gmi_chevron_right),
        APPEND(MaterialDesignIconic.Icon.gmi_plus),
        NEW(MaterialDesignIconic.Icon.gmi_plus),
        UPDATE(MaterialDesignIconic.Icon.gmi_refresh),
        HELP(MaterialDesignIconic.Icon.gmi_help),
        INTERRUPT(MaterialDesignIconic.Icon.gmi_stop),
        PREVIOUS(MaterialDesignIconic.Icon.gmi_arrow_left),
        FIND(MaterialDesignIconic.Icon.gmi_search),
        FINDNEXT(MaterialDesignIconic.Icon.gmi_search_for),
        QUERY(MaterialDesignIconic.Icon.gmi_search),
        EDITCOPY(MaterialDesignIconic.Icon.gmi_copy),
        EDITCUT(MaterialDesignIconic.Icon.gmi_cut),
        EDITPASTE(MaterialDesignIconic.Icon.gmi_paste),
        NEXTFIELD(MaterialDesignIconic.Icon.gmi_arrow_right),
        PREVFIELD(MaterialDesignIconic.Icon.gmi_arrow_left),
        NEXTROW(MaterialDesignIconic.Icon.gmi_long_arrow_right),
        PREVROW(MaterialDesignIconic.Icon.gmi_long_arrow_left),
        FIRSTROW(MaterialDesignIconic.Icon.gmi_skip_previous),
        LASTROW(MaterialDesignIconic.Icon.gmi_skip_next),
        NEXTPAGE(MaterialDesignIconic.Icon.gmi_arrow_right),
        PREVPAGE(MaterialDesignIconic.Icon.gmi_arrow_left),
        NEXTTAB(MaterialDesignIconic.Icon.gmi_long_arrow_right),
        PREVTAB(MaterialDesignIconic.Icon.gmi_long_arrow_left),
        DIALOGTOUCHED(MaterialDesignIconic.Icon.gmi_dialpad),
        GOBEGIN(MaterialDesignIconic.Icon.gmi_skip_previous),
        GOEND(MaterialDesignIconic.Icon.gmi_skip_next),
        GOFORW(MaterialDesignIconic.Icon.gmi_long_arrow_right),
        GOREV(MaterialDesignIconic.Icon.gmi_long_arrow_left),
        COPY(MaterialDesignIconic.Icon.gmi_copy),
        CUT(MaterialDesignIconic.Icon.gmi_cut),
        PASTE(MaterialDesignIconic.Icon.gmi_paste);

        /**
         * Written only by the static block below and read only by findIcon. It is declared before
         * that block, so it is already an empty map when the block runs after all constants have
         * been constructed.
         */
        private static HashMap<String, IIcon> ICONS = new HashMap<>();

        private final IIcon mIcon;

        Icon(IIcon icon) {
            mIcon = icon;
        }

        public IIcon getIcon() {
            return mIcon;
        }

        static {
            // Enum names are lowercased with Locale.US so the keys do not depend on the device
            // locale. For example, ABOUT is stored as about, so a lookup with ABOUT or About finds
            // nothing.
            for (Icon generoIcon : Icon.values()) {
                IIcon icon = generoIcon.getIcon();
                ICONS.put(generoIcon.name().toLowerCase(Locale.US), icon);
            }
            // Library names are added second, so where a shortened library name equals a lowercase
            // enum name, the library glyph replaces the enum one. For example, a library icon
            // named gmi_delete is keyed as delete, the same key DELETE produced.
            for (MaterialDesignIconic.Icon icon : MaterialDesignIconic.Icon.values()) {
                ICONS.put(icon.getName().substring(4), icon);
            }
        }

        /**
         * Exact, case-sensitive lookup; it returns null when the name has no entry in the table.
         */
        public static IIcon findIcon(String name) {
            Log.v("public IIcon findIcon(name='", name, "')");
            return ICONS.get(name);
        }
    }
}
