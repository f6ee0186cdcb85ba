package com.torberex.gma.client.controllers;

import com.torberex.gma.client.widgets.AlertDialog;

/**
 * Controller that edits its value through a picker dialog. The dialog is null while it has not
 * been built.
 */
public interface IDialogContainer {
    AlertDialog getDialog();
}
