package com.zallavia.paracloud.element;

/**
 * The sync policy sent to a device at registration.
 */
public class BluSyncGroupSyncPolicyElement {
}
