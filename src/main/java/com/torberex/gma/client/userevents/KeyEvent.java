/*
 * Turns an Android key press into the key name the runtime expects and sends it as an event on a
 * node. The name is worked out once in the constructor and stored. appendAttributes writes it
 * after idRef, so two events on the same node with the same name compare equal, and a no-sibling
 * one is dropped while an equal one is queued.
 */
package com.torberex.gma.client.userevents;

import com.torberex.gma.client.Parser;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;

import java.util.Locale;

/**
 * A key pressed in a node: {an 0 KeyEvent &lt;id&gt; {{idRef "&lt;node&gt;"}{keyName "&lt;name&gt;"}} {}}
 * <p>
 * The name is "F1".."F12", "Tab", "Return", "Escape", "BackSpace", "Delete", "Up", "Down",
 * "Left", "Right", "Home", "End", "Prior", "Next", "Space", or the character of the key in lower
 * case, after the modifiers "Control-", "Alt-" and "Shift-" that are held. A key event carrying
 * characters (ACTION_MULTIPLE) is named by those characters.
 */
public class KeyEvent extends AbstractUserEvent
{
    private final String mKeyName;

    public KeyEvent(final AbstractNode node, final android.view.KeyEvent keyEvent)
    {
        super(node);
        Log.v("public KeyEvent(node='", node, "', keyEvent='", keyEvent, "')");
        mKeyName = getKeyName(keyEvent);
    }

    private static String getKeyName(final android.view.KeyEvent keyEvent)
    {
        final int keyCode = keyEvent.getKeyCode();
        // Characters delivered with an unknown key code are sent as they are, without any modifier
        // prefix.
        if (keyEvent.getAction() == android.view.KeyEvent.ACTION_MULTIPLE && keyCode == android.view.KeyEvent.KEYCODE_UNKNOWN && keyEvent.getCharacters() != null)
        {
            return keyEvent.getCharacters();
        }

        final StringBuilder name = new StringBuilder();
        // Modifiers always come in the order Control, Alt, Shift. For example, Ctrl+Shift+A gives
        // "Control-Shift-a".
        if (keyEvent.isCtrlPressed())
        {
            name.append("Control-");
        }
        if (keyEvent.isAltPressed())
        {
            name.append("Alt-");
        }
        if (keyEvent.isShiftPressed())
        {
            name.append("Shift-");
        }

        // The function key codes run in sequence from F1, so F5, four codes past F1, gives 5 and
        // the name "F5".
        if (keyCode >= android.view.KeyEvent.KEYCODE_F1 && keyCode <= android.view.KeyEvent.KEYCODE_F12)
        {
            return name.append('F').append(keyCode - android.view.KeyEvent.KEYCODE_F1 + 1).toString();
        }
        switch (keyCode)
        {
            case android.view.KeyEvent.KEYCODE_TAB:
                return name.append("Tab").toString();
            case android.view.KeyEvent.KEYCODE_ENTER:
            // The numeric keypad Enter key is sent under the same name as the main Enter key.
            case android.view.KeyEvent.KEYCODE_NUMPAD_ENTER:
                return name.append("Return").toString();
            case android.view.KeyEvent.KEYCODE_ESCAPE:
                return name.append("Escape").toString();
            case android.view.KeyEvent.KEYCODE_DEL:
                return name.append("BackSpace").toString();
            case android.view.KeyEvent.KEYCODE_FORWARD_DEL:
                return name.append("Delete").toString();
            case android.view.KeyEvent.KEYCODE_DPAD_UP:
                return name.append("Up").toString();
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
                return name.append("Down").toString();
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                return name.append("Left").toString();
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                return name.append("Right").toString();
            case android.view.KeyEvent.KEYCODE_MOVE_HOME:
                return name.append("Home").toString();
            case android.view.KeyEvent.KEYCODE_MOVE_END:
                return name.append("End").toString();
            case android.view.KeyEvent.KEYCODE_PAGE_UP:
                return name.append("Prior").toString();
            case android.view.KeyEvent.KEYCODE_PAGE_DOWN:
                return name.append("Next").toString();
            case android.view.KeyEvent.KEYCODE_SPACE:
                return name.append("Space").toString();
            default:
                break;
        }

        // A zero label means the key has nothing printable. A printed label is lowercased even
        // with Shift held, so Shift+A gives "Shift-a".
        final char label = keyEvent.getDisplayLabel();
        if (label != 0)
        {
            return name.append(Character.toLowerCase(label)).toString();
        }
        // No printable label: the key code name without its prefix, for example "volume_up"
        return name.append(android.view.KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "").toLowerCase(Locale.US)).toString();
    }

    @Override
    protected String getEventName()
    {
        return "KeyEvent";
    }

    @Override
    protected void appendAttributes(final StringBuilder builder)
    {
        // This is the only attribute after idRef, so the key name alone tells apart events on the
        // same node.
        Parser.appendAttribute(builder, "keyName", mKeyName);
    }
}
