/*
 * Names two views; the tests parse them from keywords, ignoring case.
 */
package org.dorrorix.repository;

public enum View {
    USER,
    USER_RESOURCES
}
