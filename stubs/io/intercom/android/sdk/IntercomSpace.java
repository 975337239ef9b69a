/*
 * Stand-in for the Intercom support-chat SDK's spaces (not served here): the parts of the chat
 * that present() opens.
 */
package io.intercom.android.sdk;

public enum IntercomSpace {
    Home,
    HelpCenter,
    Messages
}
