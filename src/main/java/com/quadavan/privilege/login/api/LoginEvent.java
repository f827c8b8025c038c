/*
 * Declares an empty class with no fields or methods.
 */
package com.quadavan.privilege.login.api;

public class LoginEvent {
}
