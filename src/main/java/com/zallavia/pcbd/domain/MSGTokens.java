/*
 * An empty domain type with no fields or methods of its own.
 */
package com.zallavia.pcbd.domain;

public class MSGTokens {
}
