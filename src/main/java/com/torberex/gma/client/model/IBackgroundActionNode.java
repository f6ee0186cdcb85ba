package com.torberex.gma.client.model;

/**
 * An action fired by the client itself rather than by the user, such as an idle or timer action.
 * It is sent back like any other action.
 */
public interface IBackgroundActionNode extends IActionNode {
}
