// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.listeners;

/**
 * Marker of the listeners a JingleSession accepts.
 */
public interface JingleListener {
}
