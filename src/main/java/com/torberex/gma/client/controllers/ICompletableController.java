/*
 * Lets completion code reach a controller's edit field and completer, and flush changed values and
 * cursors.
 */
package com.torberex.gma.client.controllers;

import com.torberex.gma.client.widgets.FEditText;

public interface ICompletableController {

  CompleterController getCompleterController();

  boolean hasWidgetValueChanged();

  FEditText getEdit();

  void sendValueAndCursorsIfModified();

}
