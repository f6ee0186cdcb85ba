/*
 * Native bridge of the UR web view. URWebViewClient adds this script to the page after each load;
 * it joins the web client runtime of the page to the client's JavaScript interface "gURAPI".
 *
 * The page's runtime uses window.gURBridge:
 *   ready(options)          the runtime is ready: options become client meta attributes
 *   send(aui, options)      AUI text for the program; options.userActivity "no" for a background send
 *   frontCall(nodeId)       the client runs the front call node with this id
 *   nativeCall(name, args)  asks the client for a native service (args: an array or an object)
 *   close(), interrupt()
 *   on(type, listener)      listener(detail) for each message of the client of this type:
 *                           "ready", "receive", "nativeAction", "debugNode", "functionCallResult"
 * Messages that come before a listener of their type is set are given to the first one set.
 * Once in place, the bridge tells the client (onURMethodsOverriden), which answers with "ready".
 */
(function () {
    'use strict';

    var api = window.gURAPI;
    if (!api || window.gURBridge) {
        return;
    }

    var TYPES = ['ready', 'receive', 'nativeAction', 'debugNode', 'functionCallResult'];
    var listeners = {};
    var pending = {};

    function deliver(type, detail) {
        if (listeners[type].length === 0) {
            pending[type].push(detail);
            return;
        }
        listeners[type].forEach(function (listener) {
            listener(detail);
        });
    }

    TYPES.forEach(function (type) {
        listeners[type] = [];
        pending[type] = [];
        window.addEventListener('gURAPI.' + type, function (event) {
            deliver(type, event.detail);
        });
    });

    window.gURBridge = {
        ready: function (options) {
            api.onURReady(JSON.stringify(options || {}));
        },
        send: function (aui, options) {
            api.onSendData(String(aui), JSON.stringify(options || {}));
        },
        frontCall: function (nodeId) {
            api.onFrontCall(nodeId);
        },
        nativeCall: function (name, args) {
            api.onNativeCall(JSON.stringify({name: name, args: (args === undefined) ? [] : args}));
        },
        close: function () {
            api.onClose();
        },
        interrupt: function () {
            api.onInterrupt();
        },
        on: function (type, listener) {
            if (!listeners.hasOwnProperty(type)) {
                throw new Error('Unknown UR message type: ' + type);
            }
            listeners[type].push(listener);
            var waiting = pending[type];
            pending[type] = [];
            waiting.forEach(function (detail) {
                listener(detail);
            });
        }
    };

    api.onURMethodsOverriden();
})();
