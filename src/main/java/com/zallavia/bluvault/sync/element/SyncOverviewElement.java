package com.zallavia.bluvault.sync.element;

/**
 * Overview of a cloud's sync use.
 */
public class SyncOverviewElement {
}
