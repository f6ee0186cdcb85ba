package com.torberex.gma.client.ur;

/**
 * How the UR runtime is reached. The constant names are the values of the
 * deploy_ur_runtime_connection_type resource and of the stored setting.
 */
public enum URRuntimeConnectionType {
    DEFAULT,
    HTTP
}
