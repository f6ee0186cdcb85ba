/*
 * Base class for menu action nodes that covers two jobs: running QA automation actions and
 * deciding whether an action becomes the window's floating action button. When QA is enabled and
 * the node is named "qa_menu_ready" or "qa_dialog_ready", onAdded polls on a Handler until both
 * the node and its action container are active. It then fires the action through the DVM input
 * handler. If they are still inactive after the retries run out, it records a QA error and fires
 * the container's "qa_error" action if one exists. isFloating and isActionFloating walk the
 * controller's floating-button action list so that an earlier listed action that floats takes
 * priority over later ones.
 */
package com.torberex.gma.client.model;

import android.os.Handler;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class AbstractActionNode extends AbstractNode implements IMenuActionNode
{
  AbstractActionNode(Application app, int idRef, AbstractNode parent)
  {
    super(app, idRef, parent);

    Log.v("public AbstractActionNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public void onAdded()
  {
    Log.v("public void onAdded()");

    // Nothing is scheduled outside QA mode, so normal runs never pay for the polling below.
    if (getApplication().isQAEnabled()) {
      final String actionName = getActionName();

      if (actionName.equals("qa_menu_ready") || actionName.equals("qa_dialog_ready")) {
        final Handler handler = new Handler();
        // A one-element array lets the anonymous Runnable decrement a counter it can only capture
        // as final. Starting at 10, the first post plus ten retries 500 ms apart give 11 checks,
        // so the error path is reached after about five seconds.
        final int[] checkCount = {10};

        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            // Both ancestors are looked up on every attempt so each retry sees the current state.
            // The focused node is only used to explain the failure and is never part of the
            // success test.
            IActionContainerNode actionContainerNode = getAncestor(IActionContainerNode.class);
            AbstractNode focusedNode = getAncestor(UserInterfaceNode.class).getFocusedNode();

            // Check if action node and its container are active
            if (isActionActive() && actionContainerNode.isActive()) {
              getApplication().getDvmInputHandler().post(new Runnable()
              {
                @Override
                public void run()
                {
                  // Fire the QA action with an ActionEvent so that it goes through the dvm input handler
                  new ActionEvent(AbstractActionNode.this).fireQA();
                }
              });
            } else {
              if (checkCount[0] != 0) {
                //We have to wait until action node and its container are active
                checkCount[0]--;
                // The same Runnable is re-posted, so the retry keeps using the counter and
                // captured locals of the first attempt.
                handler.postDelayed(this, 500);
              } else {
                // Report an error if the action cannot be executed

                StringBuilder stringBuilder = new StringBuilder();

                stringBuilder.append("Cannot execute qa action '").append(actionName).append("'. ");

                if (!isActionActive()) {
                  stringBuilder.append(" (Action isn't active) ");
                }

                if (!actionContainerNode.isActive()) {
                  stringBuilder.append(" (Action container isn't active) ");
                }

                // Focus is reported to help diagnose the failure even though it never blocks
                // execution above.
                if (focusedNode != AbstractActionNode.this) {
                  stringBuilder.append(" (Action node isn't the focused node) ");
                }

                getApplication().addQAError(stringBuilder.toString());

                // The fallback "qa_error" action is searched in the same container that failed to
                // become active.
                IMenuActionNode qaErrorNode = actionContainerNode.getActionNode("qa_error");

                if (qaErrorNode != null) {
                  Log.e("[CLIENT][MODEL] EXECUTE QAERROR");

                  new ActionEvent(qaErrorNode).fire();
                } else {
                  Log.e("[CLIENT][MODEL] Cannot find qa_error action node");
                }
              }
            }
          }
        });
      }
    }
  }


  @Override
  public boolean isFloating()
  {
    // Ensures that only one action can be floating at once
    // Warning : Only works if action nodes are already present
    final WindowNode windowNode = getAncestor(WindowNode.class);

    // Without a window or its controller there is no floating button to host the action.
    if ((windowNode == null) || (windowNode.getController() == null)) {
      return false;
    }

    if (!windowNode.getController().isFloatingActionButtonEnabled()) {
      return false;
    }

    // Defaultview none -> not shown at all
    final String defaultViewAttribute = getAttribute(AttributeType.DEFAULT_VIEW);
    // Only an explicit SHOW_NEVER default view excludes the action; a missing attribute leaves it
    // eligible.
    if (defaultViewAttribute != null) {
      final ViewType defaultView = ViewType.fromDvmName(defaultViewAttribute);
      if(defaultView == ViewType.SHOW_NEVER) {
        return false;
      }
    }

    final String actionName = getActionName();

    final String[] fabActions = windowNode.getController().getFloatingActionButtonActionList();

    if(fabActions != null) {
      UserInterfaceNode uiNode = windowNode.getAncestor(UserInterfaceNode.class);
      // Every action container of the user interface is passed in, so priority is judged across
      // the whole UI, not just this window.
      return isActionFloating(actionName, fabActions, uiNode.getActionContainerNodes());
    } else {
      return false;
    }
  }

  /**
   * The action floats if it is first in the list, or if no earlier listed name resolves in any
   * container to a node that itself reports floating. For example, with the list {"accept","new"},
   * "new" floats only when no container holds a floating "accept". Because isFloating calls back
   * into this method, each earlier entry's own priority is checked recursively. The method expects
   * actionsList to have at least one entry.
   */
  private boolean isActionFloating(String actionName, String[] actionsList, ArrayList<IActionContainerNode> containerNodes)
  {
    if (actionsList[0].equals(actionName)) {
      return true;
    }

    int index = Arrays.asList(actionsList).indexOf(actionName);

    // Names absent from the list never float.
    if (index == -1) {
      return false;
    }

    for (int i = 0; i < index; ++i) {
      final Object actionString = actionsList[i];

      for (IActionContainerNode containerNode : containerNodes) {
        final IMenuActionNode actionNode = containerNode.getActionNode(actionString.toString());

        if ((actionNode != null) && actionNode.isFloating()) {
          return false;
        }
      }
    }

    return true;
  }
}
