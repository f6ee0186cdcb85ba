package com.torberex.gma.client.controllers;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IAttributeNode;

/**
 * Controller of a field decoration (Edit, ComboBox, Label...). Its attributes can come from the
 * decoration node itself or, inside a matrix line, from the value node of the row, so the node
 * whose attribute changed is given with the attribute.
 */
public interface IDecorationController {
    void onSetAttribute(IAttributeNode node, AbstractNode.AttributeType attributeType);
}
