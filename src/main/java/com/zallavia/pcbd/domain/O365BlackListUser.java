/*
 * An empty domain type that declares no fields and no methods.
 */
package com.zallavia.pcbd.domain;

public class O365BlackListUser {
}
