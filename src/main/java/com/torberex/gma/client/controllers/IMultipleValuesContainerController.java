package com.torberex.gma.client.controllers;

import com.torberex.gma.client.model.AbstractLineController;

/**
 * Controller of a container that shows one line per row of values (Table, ScrollGrid). It is told
 * when a line controller is created or dropped.
 */
public interface IMultipleValuesContainerController {
    void onLineControllerAdded(int position, AbstractLineController lineController);

    void onLineControllerRemoved(AbstractLineController lineController);
}
