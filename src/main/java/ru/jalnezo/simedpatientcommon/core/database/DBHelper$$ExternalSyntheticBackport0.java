/*
 * Declares an empty final class with no declared fields or methods.
 */
package ru.jalnezo.simedpatientcommon.core.database;

public final class DBHelper$$ExternalSyntheticBackport0 {
}
