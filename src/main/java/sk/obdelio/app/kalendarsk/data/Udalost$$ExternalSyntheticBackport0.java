/*
 * Declares an empty final class that has no members.
 */
package sk.obdelio.app.kalendarsk.data;

public final class Udalost$$ExternalSyntheticBackport0 {
}
