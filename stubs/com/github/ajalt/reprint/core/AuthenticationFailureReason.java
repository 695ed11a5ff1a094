// Stand-in for com.github.ajalt.reprint (not served here): only a type in the app's signature.
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason { AUTHENTICATION_FAILED }
