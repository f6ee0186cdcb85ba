/*
 * Runs form programs in a RuntimeSession, gathers every view under the window's decor view with
 * views, and finds widgets by the text they show, by class or by tag. The first test also types
 * into a field, clicks a button and presses F1, then matches the event batches the session records
 * against the runtime's text format. The other tests cover a folder with a hidden page, a combo
 * box whose dialog reports only changed values, a masked password field, and node attributes kept
 * across a recreated activity. Each test closes its session in finally, so a failed assertion does
 * not leave it open.
 */
package com.torberex.gma.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torberex.gma.RuntimeSession;
import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.widgets.TabViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A program's form with each field widget, in a group, a box and a folder (programs/widgets.txt); a
 * folder with a hidden page (programs/folder.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class FormWidgetsTest {

    @Test
    public void formShowsEachWidgetAndSendsValueActionAndKey() {
        final RuntimeSession session = RuntimeSession.remote("programs/widgets.txt");
        try {
            // Flattened depth-first from the decor view, so each lookup below searches the whole
            // window.
            final List<View> views = views(session.activity().getWindow().getDecorView(), new ArrayList<>());
            final List<String> texts = texts(views);
            // Group title, Edit, ButtonEdit, CheckBox, ComboBox, DateEdit, SpinEdit, TextEdit, Label, Button, static Label
            assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Fields", "hello", "be", "Check", "Beta", "03/15/2024",
                    "7", "line1\nline2", "shown", "More", "Static")));
            // DateTimeEdit and TimeEdit show the time in the device's format
            assertEquals(texts.toString(), 2, texts.stream().filter(text -> text.contains("10:30:00")).count());
            // Both check boxes, Check and Why, start checked.
            assertTrue(((CompoundButton) view(views, "Check")).isChecked());
            assertTrue(((CompoundButton) view(views, "Why")).isChecked());
            // SeekBar extends ProgressBar, which is why the plain progress bar below is found by
            // exact class instead of with first.
            assertEquals(4, ((SeekBar) first(views, SeekBar.class)).getProgress());
            // Keeps the progress of the last view whose class is exactly ProgressBar; stays -1 if
            // there is none, which fails the assert.
            int progress = -1;
            for (final View view : views) {
                progress = view.getClass() == ProgressBar.class ? ((ProgressBar) view).getProgress() : progress;
            }
            assertEquals(40, progress);
            // The folder shows a tab per Page node, and the first page with its field in the pager
            final TabViewPager folder = (TabViewPager) first(views, TabViewPager.class);
            // The tab labels come from the views under the tab widget alone.
            assertEquals(Arrays.asList("One", "Two"), texts(views(folder.getTabWidget(), new ArrayList<>())));
            final View field = view(views(folder.getViewPager(), new ArrayList<>()), "p1");
            // Shown and with a positive height: the page has been laid out, not only attached.
            assertTrue(field.isShown() && field.getHeight() > 0);
            // The pager wraps its page within the height left under the tabs
            assertTrue(folder.getViewPager().getBottom() + " > " + folder.getHeight(), folder.getViewPager().getBottom() <= folder.getHeight());

            // The user types in the first field and presses the button: the value goes with the action
            final TextView edit = (TextView) view(views, "hello");
            // Focused first, so the typed value belongs to the focused field.
            edit.requestFocus();
            edit.setText("world");
            // The button is found by its tag, "more".
            views.stream().filter(view -> "more".equals(view.getTag())).findFirst().get().performClick();
            // awaitEvent returns the next batch sent to the runtime as text.
            final String batch = session.awaitEvent();
            // The field's new value travels as a ConfigureEvent on node 10 before the ActionEvent
            // on node 51, both in one batch; \d+ accepts any number in that slot.
            assertTrue(batch, batch.matches("\\{an 0 ConfigureEvent \\d+ \\{\\{idRef \"10\"\\}\\{value \"world\"\\}\\} \\{\\}\\}"
                    + "\\{an 0 ActionEvent \\d+ \\{\\{idRef \"51\"\\}\\} \\{\\}\\}"));
            // idle lets the runtime's reply reach the views, after which the field shows "again".
            session.idle();
            assertEquals("again", edit.getText().toString());

            // A function key in the focused field
            session.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
            session.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1));
            final String keys = session.awaitEvent();
            assertTrue(keys, keys.matches("\\{an 0 KeyEvent \\d+ \\{\\{idRef \"10\"\\}\\{keyName \"F1\"\\}\\} \\{\\}\\}"));
        } finally {
            session.close();
        }
    }

    @Test
    public void folderWithAHiddenPageTurnsToTheOthers() {
        final RuntimeSession session = RuntimeSession.remote("programs/folder.txt");
        try {
            // The folder is the first TabViewPager in the window.
            final TabViewPager folder = (TabViewPager) first(views(session.activity().getWindow().getDecorView(), new ArrayList<>()), TabViewPager.class);
            // Page One is hidden: the pager holds pages Two and Three, and each tab turns to its own page
            assertEquals(Arrays.asList("Page two", "Page three"), texts(views(folder.getViewPager(), new ArrayList<>())));
            ((View) view(views(folder.getTabWidget(), new ArrayList<>()), "Three").getParent()).performClick();
            ((View) view(views(folder.getTabWidget(), new ArrayList<>()), "Two").getParent()).performClick();
            // A click on a tab label's parent selects that tab; page Two is item 0 because the
            // hidden page has no item in the pager.
            assertEquals(0, folder.getViewPager().getCurrentItem());
            // Turning the pager to its last page selects that page's tab
            folder.getViewPager().setCurrentItem(1, false);
            // Pager item 1 is page Three, whose tab index is 2: tab indexes still count the hidden
            // page, so they differ from item indexes by one.
            assertEquals(2, folder.getCurrentTab());
        } finally {
            session.close();
        }
    }

    @Test
    public void comboBoxTouchesTheDialogOnlyWhenItsValueChanges() {
        final RuntimeSession session = RuntimeSession.remote("programs/combo.txt");
        try {
            final View combo = view(views(session.activity().getWindow().getDecorView(), new ArrayList<>()), "Beta");
            // The item already set ("b", shown as "Beta") is chosen again: nothing reaches the runtime
            combo.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            session.idle();
            // An empty transcript after idling shows that nothing was sent.
            assertEquals(0, session.transcript().getEvents().size());
            // Another item: its name goes with the "dialogtouched" action
            combo.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            final String batch = session.awaitEvent();
            // The batch holds node 4's new value "a" together with an ActionEvent naming node 10.
            assertTrue(batch, batch.contains("{idRef \"4\"}{value \"a\"}") && batch.contains("ActionEvent") && batch.contains("{idRef \"10\"}"));
        } finally {
            session.close();
        }
    }

    @Test
    public void passwordFieldWithoutShiftStaysMasked() {
        final RuntimeSession session = RuntimeSession.remote("programs/password.txt");
        try {
            final TextView edit = (TextView) view(views(session.activity().getWindow().getDecorView(), new ArrayList<>()), "secret");
            // The field still shows a password mask.
            assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        } finally {
            session.close();
        }
    }

    @Test
    public void recreatedScreenKeepsTheTableAndTypeOfAField() {
        final RuntimeSession session = RuntimeSession.remote("programs/password.txt");
        try {
            // recreate takes the activity through destroy and create again; the node attributes
            // must survive it.
            session.recreate();
            final AbstractNode field = ((AbstractClientActivity) session.activity()).getCurrentApplication().getNodesManager().getNode(4);
            assertEquals("account", field.getAttribute(AbstractNode.AttributeType.SQL_TAB_NAME));
            assertEquals("CHAR(20)", field.getAttribute(AbstractNode.AttributeType.SQL_TYPE));
        } finally {
            session.close();
        }
    }

    /**
     * Preorder walk: each view, then its children in order, all appended to out, which is also
     * returned.
     */
    static List<View> views(final View view, final List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Only TextViews and their subclasses, such as buttons and edit fields, in walk order.
     */
    static List<String> texts(final List<View> views) {
        final List<String> texts = new ArrayList<>();
        for (final View view : views) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * contentEquals compares the shown CharSequence without converting it to a String; the first
     * match in walk order wins.
     */
    static View view(final List<View> views, final String text) {
        for (final View view : views) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        throw new AssertionError("no view shows '" + text + "'");
    }

    /**
     * First view that is an instance of the type, subclasses included.
     */
    static View first(final List<View> views, final Class<?> type) {
        for (final View view : views) {
            if (type.isInstance(view)) {
                return view;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
