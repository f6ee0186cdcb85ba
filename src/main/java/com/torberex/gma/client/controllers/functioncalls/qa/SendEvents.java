/*
 * Turns a JSON array of QA event descriptions into IEvent objects queued with addQASendEvent, and
 * returns how many were queued. invoke keeps the part of each eventType before the first non-word
 * character as the type. For SCROLL it also keeps the part after that character as the value. Key
 * strings are split further by parseKeySequence into plain-text and special-key Keystrokes. When
 * dispatched, each event looks up its target by node id, climbs to the nearest node with a
 * controller, and acts on that controller or its view.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.NodesManager;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ActionBarMenuActionController;
import com.torberex.gma.client.controllers.ICompletableController;
import com.torberex.gma.client.controllers.IDialogContainer;
import com.torberex.gma.client.controllers.NavigatorDialogController;
import com.torberex.gma.client.controllers.PageController;
import com.torberex.gma.client.controllers.ScrollGridController;
import com.torberex.gma.client.controllers.TableController;
import com.torberex.gma.client.controllers.TopMenuCommandController;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.MenuActionNode;
import com.torberex.gma.client.model.TableNode;
import com.torberex.gma.client.model.TopMenuCommandNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ViewHelper;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//[{"name":"","supName":"0","eventType":"WHEELUP","argument":"23"}]


public class SendEvents extends AbstractFunctionCall {
	/**
	 * One queued QA action; the implementations read nodes, focus and controllers inside dispatch,
	 * not when invoke parsed the JSON.
	 */
	public interface IEvent {
		void dispatch();
	}

	/**
	 * Delivers one key event to the currently focused node. Action, menu-action and
	 * top-menu-command nodes, and tables not typing into an open filter, get the event through
	 * their controller. Other nodes get it through their view, falling back to the controller when
	 * the view is disabled, is a WebView receiving F1 to F12, or doesn't consume the key.
	 */
	private class Keystroke implements IEvent {
		KeyEvent mEvent;

		Keystroke(KeyEvent aEvent) {
			Log.v("public Keystroke(event='", aEvent, "')");
			mEvent = aEvent;
		}

		@Override
		public void dispatch() {
			Application application = getApplication();
			UserInterfaceNode currentUserInterfaceNode = application.getUserInterfaceNode();
			AbstractNode focusedNode = currentUserInterfaceNode.getFocusedNode();
			AbstractController controller = focusedNode.getController();

			if (focusedNode instanceof ActionNode || focusedNode instanceof MenuActionNode || focusedNode instanceof TopMenuCommandNode) {
				controller.sendKeyEvent(focusedNode, mEvent);
			} else 	if (focusedNode instanceof TableNode && controller instanceof TableController) {

				// Only text events (built as KeyEvent(0, text, 0, 0)) carry characters, so arrows
				// and other key-code events reach the table itself even while the filter is open.
				if(((TableController)controller).isFilterExpanded() && mEvent.getCharacters() != null) {
					// support table column's filter
					((TableController)controller).typeInFilter(mEvent);
				} else {
					controller.sendKeyEvent(focusedNode, mEvent);
				}

			} else {
				View view = controller.getView();
				if (view != null) {
					// For a WebView, F1 to F12 are routed to the controller, as are all keys for a
					// disabled view.
					boolean keyCodeInWebKey = view instanceof WebView && mEvent.getKeyCode() >= KeyEvent.KEYCODE_F1 && mEvent.getKeyCode() <= KeyEvent.KEYCODE_F12;
					if (keyCodeInWebKey || !view.isEnabled()) {
						Log.w("Send key '" + KeyEvent.keyCodeToString(mEvent.getKeyCode()) +  "' from the controller, not from the view");
						controller.sendKeyEvent(focusedNode, mEvent);
					} else {
						if(mEvent.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) { // plain characters: convert them to key events
							String newChar = mEvent.getCharacters();
							char[] keyStrokes = newChar.toCharArray();
							// The virtual keyboard map turns text into down/up key events, e.g.
							// "ab" becomes A down, A up, B down, B up. getEvents returns null when
							// the text can't be typed with that map, and the original text event
							// then goes to the controller unchanged.
							KeyCharacterMap kmap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
							KeyEvent[] keyEvents = kmap.getEvents(keyStrokes);

							if (keyEvents == null) {
								controller.sendKeyEvent(focusedNode, mEvent);
							} else {
								for (KeyEvent e : keyEvents) {
									view.dispatchKeyEvent(e);
								}
							}
						}else
							if (!view.dispatchKeyEvent(mEvent)) {
								// dispatchKeyEvent returned false, meaning no view handled the
								// key, so the controller gets it instead.
								Log.w("Send key '" + KeyEvent.keyCodeToString(mEvent.getKeyCode()) +  "' from the controller, not from the view");

								controller.sendKeyEvent(focusedNode, mEvent);
						}
					}
				}
			}
		}
	}

	/**
	 * Carries the duration given as the SLEEP event's argument. dispatch does nothing itself; the
	 * value is exposed through getDuration. Unlike the other events, it is public and static.
	 */
	public static class Sleep implements IEvent {
		int mDuration;

		public Sleep(int aDuration) {
			Log.v("public Sleep(duration='", aDuration, "')");
			mDuration = aDuration;
		}

		@Override
		public void dispatch() {
		}

		public int getDuration() {

			return mDuration;
		}
	}

	/**
	 * Turns a wheel in the dialog owned by the nearest controller at or above the node. The wheel
	 * is addressed by position when mWheelId parses as an integer and by name otherwise, e.g. "2"
	 * selects position 2 while "hours" is passed as a string. mAction is WHEELUP or WHEELDOWN as
	 * built by invoke. Controllers that aren't dialog containers are ignored without a log.
	 */
	private class Wheel implements IEvent {
		int mIdRef;
		String mSubIdRef;
		String mWheelId;
		String mAction;

		public Wheel(int idRef, String subIdRef, String wheelId, String action) {
			Log.v("public Wheel(idRef='", idRef, "', subIdRef='", subIdRef, "', wheelId='", wheelId, "', action='", action, "')");
			mIdRef = idRef;
			mWheelId = wheelId;
			mSubIdRef = subIdRef;
			mAction = action;
		}

		@Override
		public void dispatch() {
			final NodesManager manager = getNodesManager();
			AbstractNode node = manager.getNode(mIdRef);

			if (node != null) {
				AbstractNode node2 = node;
				// A node without its own controller uses the closest ancestor that has one; if no
				// ancestor has one, node2 ends null and nothing happens.
				while ((node2!= null) && (node2.getController() == null)) {
					node2 = node2.getParent();
				}
				if (node2 != null) {
					AbstractController controller = node2.getController();
					if (controller instanceof IDialogContainer) {
						final AlertDialog dialog = ((IDialogContainer)controller).getDialog();
						if (dialog != null) {
							try {
								int position = Integer.parseInt(mWheelId);
								dialog.interactWithWheel(position, mAction);
							} catch(NumberFormatException e) {
								dialog.interactWithWheel(mWheelId, mAction);
							}
						}
						else {
							Log.e("[CLIENT][CONTROLLER] Dialog is not showing");
						}
					}
				}
			}
			else {
				Log.e("[CLIENT][CONTROLLER] Unable to find node '", mIdRef,"'");
			}
		}
	}



	/**
	 * Blocks the dispatching thread while waiting for the completer edit of the target's
	 * controller to show its popup. It checks before each one-second sleep for at most five
	 * rounds, so it gives up after about five seconds. It returns at once for a controller that
	 * isn't completable, and also for an unknown id, since the climb then starts from null.
	 */
	private class Wait implements IEvent {
		int mIdRef;
		String mWidgetType;
		String mName;
		String mSupName;

		public Wait(int idRef, String widgetType, String name, String supName) {
			Log.v("public Wait(idRef='", idRef, "', widgetType='", widgetType, "', name='", name, "', supName='", supName, "')");
			mIdRef = idRef;
			mWidgetType = widgetType;
			mName = name;
			mSupName = supName;
		}

		@Override
		public void dispatch() {
			final NodesManager manager = getNodesManager();
			AbstractNode node = manager.getNode(mIdRef);
			AbstractNode node2 = node;
			while ((node2!= null) && (node2.getController() == null)) {
				node2 = node2.getParent();
			}
			if (node2 != null) {
				AbstractController controller = node2.getController();
				if (controller instanceof ICompletableController) {
					for (int i = 0; i < 5; i++) {
						if (((ICompletableController)(controller)).getEdit().isPopupShowing()) {
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// An interrupt is only logged; the loop goes on with its remaining
							// rounds.
							Log.e("[CLIENT][CONTROLLER] Interrupted: should never happens" + e);
						}
					}
				}
			}
		}
	}

	/**
	 * Scrolls the target to an absolute offset taken from the event type's suffix, e.g. eventType
	 * "scroll:40" gives 40. Tables and scroll grids receive the offset through onOffsetChanged.
	 * Any other controller's view is scrolled vertically with scrollTo(0, offset). A non-numeric
	 * value makes dispatch throw NumberFormatException.
	 */
	private class Scroll implements IEvent
	{
		int mIdRef;
		String mScrollValue;
		String mSubIdRef;
		String mWheelId;
		String mAction; //only "scroll"

		public Scroll(int idRef, String scrollValue, String subIdRef, String wheelId, String action) {
			Log.v("public Scroll(idRef='", idRef, "', scrollValue='", scrollValue, "', subIdRef='", subIdRef, "', wheelId='", wheelId, "', action='", action, "')");
			mIdRef = idRef;
			mScrollValue = scrollValue;
			mWheelId = wheelId;
			mSubIdRef = subIdRef;
			mAction = action;
		}

		@Override
		public void dispatch() {
			final NodesManager manager = getNodesManager();
			AbstractNode node = manager.getNode(mIdRef);

			if (node != null) {

				AbstractNode node2 = node;
				while ((node2!= null) && (node2.getController() == null)) {
					node2 = node2.getParent();
				}
				if (node2 != null) {
					AbstractController controller = node2.getController();
					if (controller instanceof TableController) {
						((TableController)controller).onOffsetChanged(Integer.parseInt(mScrollValue));
					} else if (controller instanceof ScrollGridController) {
						((ScrollGridController)controller).onOffsetChanged(Integer.parseInt(mScrollValue));
					} else {
						// scrollTo sets an absolute position, so repeating the same event leaves
						// the view where it is.
						controller.getView().scrollTo(0, Integer.parseInt(mScrollValue));
					}
				}
			}
			else {
				Log.e("[CLIENT][CONTROLLER] Unable to find node '", mIdRef,"'");
			}

		}

	}



	/**
	 * Clicks the target in a way that depends on its controller type. Menu items and top-menu
	 * commands go through their click handlers. Navigator dialog entries fire an ActionEvent. Page
	 * tabs and plain views use ViewHelper.clickOnView with a 500 ms press and the button number.
	 * Completer popup rows are clicked by index.
	 */
	private class MouseClick implements IEvent {
		private static final int PRESS_DURATION_MILLIS = 500;
		int mIdRef;
		String mSubIdRef;
		int mButton; // 1, 2 or 3
		String mSubPart;
		public MouseClick(int idRef, String subIdRef, int button, String subPart) {
			Log.v("public MouseClick(idRef='", idRef, "', subIdRef='", subIdRef, "', button='", button, "', subPart='", subPart, "')");
			mIdRef = idRef;
			mButton = button;
			mSubIdRef = subIdRef;
			mSubPart = subPart;
		}

		@Override
		public void dispatch() {
			final NodesManager manager = getNodesManager();
			AbstractNode node = manager.getNode(mIdRef);

			if (node != null) {
				AbstractNode node2 = node;
				while ((node2!= null) && (node2.getController() == null)) {
					node2 = node2.getParent();
				}
				if (node2 != null) {
					AbstractController controller = node2.getController();
					if (controller instanceof ActionBarMenuActionController) {
						((ActionBarMenuActionController)controller).onMenuItemClick((MenuItem)controller.getComponent());
					}
					else if (controller instanceof TopMenuCommandController) {
						TopMenuCommandController topMenuCommandController = (TopMenuCommandController)controller;
						topMenuCommandController.onMenuItemClick(topMenuCommandController.getMenuItem());
					} else if (controller instanceof NavigatorDialogController) {
						// This uses node rather than node2, so the action belongs to the node that
						// was addressed even though the controller came from an ancestor.
						if (node instanceof IActionNode) {
							new ActionEvent((IActionNode) node).fire();
						}
					} else if (controller instanceof PageController) {
						TextView tabView = ((PageController) controller).getTabView();
						ViewHelper.clickOnView(tabView, PRESS_DURATION_MILLIS, mButton);

					}
					else if (controller instanceof ICompletableController &&
							 ((ICompletableController) controller).getCompleterController() != null &&
								 mSubPart.startsWith("COMPLETER_POPUP")) {

						ICompletableController completer = (ICompletableController)controller;
						String[] splittedSubpart = mSubPart.split("_"); //ex: COMPLETER_POPUP_1
						String index = (splittedSubpart[splittedSubpart.length - 1]);
						try {
							ListPopupWindow popup = completer.getCompleterController().getPopup();
							// The subpart's index is 1-based while performItemClick takes a
							// 0-based position, e.g. COMPLETER_POPUP_3 clicks position 2.
							popup.performItemClick((Integer.valueOf(index)-1));
						}  catch(NoSuchFieldException nsfe) {
							raiseError("COMPLETER POPUP: no such field or illegal access exception: " + nsfe );
						} catch (IllegalAccessException iae) {
							raiseError("COMPLETER POPUP: Illegal access exception: " + iae);
						} catch (NumberFormatException nbe) {
							raiseError("Completer popup item click should have the following subname: COMPLETER_POPUP_1, COMPLETER_POPUP_2, ...: " + nbe);

						}
					}
					else {
						// Other controllers resolve the exact view from the sub id and sub part,
						// which come from the event's supName and name.
						View view = controller.getView(mSubIdRef, mSubPart);
						ViewHelper.clickOnView(view, PRESS_DURATION_MILLIS, mButton);
					}
				}
			}
			else {
				Log.e("[CLIENT][CONTROLLER] Unable to find node '", mIdRef,"'");
			}
		}
	}

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");

		if (args.length != 1) {
			throwIllegalArgumentException(Arg.ONE);
		}
		try {
			// This is incremented once per queued event, including each Keystroke a key sequence
			// produces, and is the value returned.
			int formsExecuted = 0;
			String jsonString = (String) args[0];

			JSONArray jsonEventList = new JSONArray(jsonString);
			Application application = getApplication();

			for (int i = 0; i < jsonEventList.length(); ++i) {
				JSONObject event = jsonEventList.getJSONObject(i);
				String eventTypeSrc = event.getString("eventType");
				// The type is split at every non-word character, e.g. "SCROLL:120" gives [SCROLL,
				// 120] and "WHEELUP" gives [WHEELUP].
				String[] sep = eventTypeSrc.split("\\W");
				if (sep[0] == null) {
					Log.d("[CLIENT][CONTROLLER] EventType is null, skipping event ", event);
					continue;
				}
				String eventType = sep[0].toUpperCase(Locale.US);
				if (eventType.equals("KEYSTROKE")) {
					formsExecuted += parseKeySequence(event.getString("argument"));
				} else if ((eventType.equals("1")) || (eventType.equals("2")) || (eventType.equals("3"))) {
					// The type's number becomes the mouse button; argument is the node id, supName
					// the sub id and name the sub part.
					application.addQASendEvent(new MouseClick(event.getInt("argument"), event.getString("supName"), Integer.parseInt(eventType), event.getString("name")));
					++formsExecuted;
				} else if (eventType.equalsIgnoreCase("left")) {
					// This branch is reached only for "left", so the click always uses button 1.
					application.addQASendEvent(new MouseClick(event.getInt("argument"), event.getString("supName"), eventType.equalsIgnoreCase("left") ? 1 : 2, event.getString("name")));
					++formsExecuted;
				} else if (eventType.equals("WHEELUP") || eventType.equals("WHEELDOWN")) {
					// The upper-cased type itself, WHEELUP or WHEELDOWN, becomes the wheel action.
					application.addQASendEvent(new Wheel(event.getInt("argument"), event.getString("supName"), event.getString("name"), eventType));
					++formsExecuted;
				} else if (eventType.equals("SCROLL")) {
					if (sep.length < 2) {
						Log.d("[CLIENT][CONTROLLER] Scroll value is missing, skipping event ", event);
						continue;
					}
					String scrollValue = sep[1];
					application.addQASendEvent(new Scroll(event.getInt("argument"), scrollValue, event.getString("supName"), event.getString("name"), eventType));
					++formsExecuted;
				} else if (eventType.equals("SLEEP")) {
					// For SLEEP the argument is the duration, not a node id.
					application.addQASendEvent(new Sleep(event.getInt("argument")));
					++formsExecuted;
				} else if (eventType.equals("WAIT")) {
					application.addQASendEvent(new Wait(event.getInt("argument"), event.getString("widgetType"), event.getString("name"), event.getString("supName")));
					++formsExecuted;
				} else {
					// Unknown types are logged and not counted.
					Log.d("[CLIENT][CONTROLLER] QA: event not handled yet:  ", event);
				}
			}

			StringBuilder params = new StringBuilder();

			params.append("QA: sendEvents");

			for (Object o : args) {
				params.append(" ").append(o);
			}
			Log.d(params.toString());
			returnValues(formsExecuted);

		} catch (JSONException ex) {
			// A malformed array, a missing key such as eventType or argument, or a non-numeric
			// argument ends the call with an error. Events queued before the failure stay queued.
			raiseError(ex.getMessage());
		}
	}

	/**
	 * Splits a key string into plain text and <...> special keys, e.g. "ab<ctrl-c>d" queues the
	 * text "ab", a Ctrl+C event and the text "d", and returns 3. Text between the brackets goes to
	 * constructSpecialKeyEvent and is dropped when that returns null. A '<' with no closing '>'
	 * lets the following characters be sent as plain text.
	 */
	private int parseKeySequence(String keySequence) {
		Log.v("private int parseKeySequence(keySequence='", keySequence, "')");

		int formsExecuted = 0;
		String tmp = "";
		Log.d("[CLIENT][CONTROLLER] QA: generate key event: ", keySequence);

		Application application = getApplication();

		for (int i = 0; i < keySequence.length(); ++i) {
			char ls = keySequence.charAt(i);
			if (ls == '<') {
				// plain text typed before a special key is sent on its own
				if (!tmp.equals("")) {
					application.addQASendEvent(new Keystroke(new KeyEvent(0, tmp, 0, 0)));
					formsExecuted++;
					tmp = "";
				}
			} else if (ls == '>') {
				KeyEvent specialEvent = constructSpecialKeyEvent(tmp);
				if (specialEvent != null) {
					application.addQASendEvent(new Keystroke(specialEvent));
					formsExecuted++;
				}
				tmp = "";
			} else {
				tmp += ls;
			}
		}
		if (!tmp.equals("")) {
			application.addQASendEvent(new Keystroke(new KeyEvent(0, tmp, 0, 0)));
			formsExecuted++;
		}
		return formsExecuted;
	}

	/**
	 * Builds the event for one bracketed name after upper-casing it. Names joined with - or + fold
	 * CTRL or CONTROL, SHIFT and ALT into the meta state, and the last other part becomes the key,
	 * e.g. "shift+tab" gives KEYCODE_TAB with META_SHIFT_ON. If that key is unknown, or only
	 * modifiers are given, the result is null. A single name becomes a key-code event or, when no
	 * code matches, a text event carrying the upper-cased name.
	 */
	private KeyEvent constructSpecialKeyEvent(String keySequence) {
		Log.v("private KeyEvent constructSpecialKeyEvent(keySequence='", keySequence, "')");

		KeyEvent res;
		int keyCode = 0, finalMetaState = 0;
		String key;

		keySequence = keySequence.toUpperCase(Locale.US);
		if (keySequence.contains("-") || (keySequence.contains("+"))) { //some keys can be pressed with other modifiers, support of Control, Shift and Alt
			String[] substrings = keySequence.split("[-+]");

			for (int i = 0; i < substrings.length; ++i) {
				key = substrings[i];
				if (key.equals("CTRL") || key.equals("CONTROL")) {
					finalMetaState = KeyEvent.META_CTRL_ON | finalMetaState;
				} else if (key.equals("SHIFT")) {
					finalMetaState = KeyEvent.META_SHIFT_ON | finalMetaState;
				} else if (key.equals("ALT")) {
					finalMetaState = KeyEvent.META_ALT_ON | finalMetaState;
				} else {
					keyCode = stringToKeyCode(key);
				}
			}

			if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
				res = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_MULTIPLE,
						keyCode, 0, finalMetaState);
			} else {
				res = null;
			}
		} else {
			keyCode = stringToKeyCode(keySequence);
			if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
				res = new KeyEvent(0, keySequence, 0, 0);
			} else {
				res = new KeyEvent(KeyEvent.ACTION_MULTIPLE, keyCode);
			}
		}

		return res;
	}

	/**
	 * Maps the short names used in key sequences to Android key codes, e.g. RETURN to
	 * KEYCODE_ENTER and DEL to KEYCODE_FORWARD_DEL. Any other name is looked up with
	 * KeyEvent.keyCodeFromString on KEYCODE_ plus the name, so F5 or TAB also resolve. A name that
	 * matches nothing gives KEYCODE_UNKNOWN, which the caller tests for.
	 */
	private int stringToKeyCode(String key) {
		Log.v("private int stringToKeyCode(key='", key, "')");

		int res;
		if (key.equals("DOWN")) {
			res = KeyEvent.KEYCODE_DPAD_DOWN;
		} else if (key.equals("LEFT")) {
			res = KeyEvent.KEYCODE_DPAD_LEFT;
		} else if (key.equals("UP")) {
			res = KeyEvent.KEYCODE_DPAD_UP;
		} else if (key.equals("RIGHT")) {
			res = KeyEvent.KEYCODE_DPAD_RIGHT;
		} else if (key.equals("BACKSPACE")) {
			res = KeyEvent.KEYCODE_DEL;
		} else if (key.equals("DELETE") || key.equals("DEL")) {
			res = KeyEvent.KEYCODE_FORWARD_DEL;
		} else if (key.equals("PAGEUP")) {
			res = KeyEvent.KEYCODE_PAGE_UP;
		} else if (key.equals("PAGEDOWN")) {
			res = KeyEvent.KEYCODE_PAGE_DOWN;
		} else if (key.equals("HOME")) {
			res = KeyEvent.KEYCODE_MOVE_HOME;
		} else if (key.equals("RETURN")) {
			res = KeyEvent.KEYCODE_ENTER;
		} else if (key.equals("ESC")) {
			res = KeyEvent.KEYCODE_ESCAPE;
		} else if (key.equals("END")) {
			res = KeyEvent.KEYCODE_MOVE_END;
		} else {
			res = KeyEvent.keyCodeFromString("KEYCODE_" + key);
		}
		return res;
	}

	/**
	 * The current activity is cast to AbstractClientActivity and looked up again on every call, so
	 * events dispatched later use the application current at that time.
	 */
	private Application getApplication() {
		AbstractClientActivity activity = (AbstractClientActivity)getCurrentActivity();
		return activity.getCurrentApplication();
	}

	private NodesManager getNodesManager() {
		Application application =getApplication();
		return application.getNodesManager();
	}
}
