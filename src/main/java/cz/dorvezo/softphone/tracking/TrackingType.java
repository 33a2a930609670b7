package cz.dorvezo.softphone.tracking;

/**
 * Kind of a usage-tracking record.
 */
public enum TrackingType {
    Event
}
