/*
 * Declares an empty class with no fields or methods.
 */
package com.zallavia.paracloud.element.response;

public class UserErrorReponse {
}
