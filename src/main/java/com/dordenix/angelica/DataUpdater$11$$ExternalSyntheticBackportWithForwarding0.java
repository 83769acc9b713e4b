/*
 * Declares an empty public final class with no fields or methods.
 */
package com.dordenix.angelica;

public final class DataUpdater$11$$ExternalSyntheticBackportWithForwarding0 {
}
