package com.torberex.gma.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.torberex.gma.RuntimeSession;
import com.torberex.gma.vm.BackgroundTimer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Through programs/menus.txt: the action bar item, the toolbar item, the top menu command in
 * the drawer, the floating button and the message of a window; then a dialog-style menu, a list
 * menu, a prompt and a timer action. Each action the user triggers must reach the runtime, and a
 * timeout the runtime changes must reach the timer.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    private RuntimeSession mSession;
    private ServiceController<BackgroundTimer> mTimer;

    @After
    public void close() {
        if (mSession != null) mSession.close();
        if (mTimer != null) mTimer.destroy();
    }

    @Test
    public void menusToolbarTopMenuFloatingButtonMessagePromptAndTimerReachTheUserAndTheRuntime() {
        mSession = RuntimeSession.remote("programs/menus.txt");
        View decor = mSession.activity().getWindow().getDecorView();

        // The toolbar item and the dialog action show in the action bar, the message as a bar.
        assertNotNull("toolbar item", find(decor, "Print"));
        assertNotNull("message", find(decor, "Welcome"));
        click(find(decor, "Help"));
        assertAction(15);

        // The top menu command is a row of the drawer.
        first(decor, DrawerLayout.class).openDrawer(GravityCompat.START);
        click(find(first(decor, NavigationView.class), "Open"));
        assertAction(3);

        // "new" takes the floating button.
        click(first(decor, FloatingActionButton.class));
        assertAction(16);

        // A dialog-style menu: "no" left, "yes" right.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals("Yes", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        assertAction(31);

        // A window without form shows its menu as a list.
        click(find(decor, "Two"));
        assertAction(43);

        // The prompt window shows its form and its dialog's actions in a dialog; the typed answer
        // goes with "accept".
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt != ask && prompt.isShowing());
        first(prompt.getWindow().getDecorView(), EditText.class).setText("Bob");
        click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        String answer = mSession.awaitEvent();
        assertTrue(answer, answer.contains("{idRef \"57\"}{value \"Bob\"}") && answer.contains("ActionEvent") && answer.contains("{idRef \"55\"}"));
        mSession.idle();

        // The timer action fires once its second has passed, through the background timer service.
        startBackgroundTimer();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertAction(60);
        // Its new timeout of three seconds takes effect: no firing after two.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        mSession.idle();
        assertEquals(7, mSession.transcript().getEvents().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertAction(60);
    }

    @Test
    public void promptButtonFiresTheActionItShows() {
        mSession = RuntimeSession.remote("programs/prompt.txt");
        // Accept, cancel and another action, listed in another order than the buttons.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        assertAction(57);
    }

    @Test
    public void removingATopMenuCommandLeavesTheOtherCommandsOfItsGroup() {
        mSession = RuntimeSession.remote("programs/topmenu.txt");
        View decor = mSession.activity().getWindow().getDecorView();
        first(decor, DrawerLayout.class).openDrawer(GravityCompat.START);
        click(find(first(decor, NavigationView.class), "Close"));
        assertAction(4);

        // The runtime removed "close" and hid the separator: "open" stays in the drawer and still reaches the runtime.
        first(decor, DrawerLayout.class).openDrawer(GravityCompat.START);
        mSession.idle();
        assertNull(find(first(decor, NavigationView.class), "Close"));
        click(find(first(decor, NavigationView.class), "Open"));
        assertAction(3);
    }

    private void assertAction(int idRef) {
        String event = mSession.awaitEvent();
        assertTrue(event, event.contains("ActionEvent") && event.contains("{idRef \"" + idRef + "\"}"));
        mSession.idle();
    }

    private void startBackgroundTimer() {
        for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (BackgroundTimer.class.getName().equals(started.getComponent().getClassName())) {
                mTimer = Robolectric.buildService(BackgroundTimer.class, started).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError("the background timer was not started");
    }

    private static void click(View view) {
        assertNotNull(view);
        // A tap lands on the nearest clickable view that holds the text.
        while (!view.isClickable()) view = (View) view.getParent();
        assertTrue(view.performClick());
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
