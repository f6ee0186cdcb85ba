/*
 * Answers an info query about a node. It needs at least three arguments (a command, a second
 * string and a node id), logs all of them and looks the node up before checking the command. Only
 * getAttr does work: it requires exactly four arguments, the fourth being the attribute's DVM
 * name, and returns that attribute's value. Any other command returns an empty string.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.NodesManager;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;

public class RC_GetInfo extends AbstractFunctionCall {

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");

		if (args.length < 3) {
			throwIllegalArgumentException(Arg.THREE, Arg.MORE);
		}

		String command = (String) args[0];
		String supCmd = (String) args[1];
		Integer idRef = (Integer) args[2];
		String returnValue = "";

		StringBuilder params = new StringBuilder();

		params.append("QA: rc_getInfo");

		for (Object o : args) {
			params.append(" ").append(o);
		}
		Log.d(params.toString());

		Application application =((AbstractClientActivity) getCurrentActivity()).getCurrentApplication();
		NodesManager nodesManager = application.getNodesManager();
		AbstractNode node = nodesManager.getNode(idRef);

		if (command.equals("getAttr")) {
			if(args.length != 4) {
				// This is thrown directly rather than reported through raiseError, so a wrong
				// count for getAttr makes invoke itself fail.
				throw new IllegalArgumentException("rc_getInfo with first args 'getAttr' expects four arguments");
			}
			if (node == null) {
				raiseError("rc_getInfo: no node with id " + idRef);
				return;
			}

			String attrName = (String) args[3];

			returnValue = node.getAttribute(AbstractNode.AttributeType.fromDvmName(attrName));

			// A missing attribute becomes the literal string "NULL", so getAttr always answers
			// with a string.
			if(returnValue == null) {
				returnValue = "NULL";
			}
		}

		returnValues(returnValue);

	}
}
