/*
 * Stand-in for the Facebook SDK's FacebookException: the error type of FacebookCallback.onError.
 * The stand-in login never fails with it; it answers cancel instead.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
