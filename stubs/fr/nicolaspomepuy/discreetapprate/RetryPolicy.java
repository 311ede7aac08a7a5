// Stands in for DiscreetAppRate's RetryPolicy (not served): when to ask again after a dismiss.
// NONE: never; INCREMENTAL: after initialLaunchCount times the number of dismissals more launches;
// EXPONENTIAL: after initialLaunchCount times 2 to the number of dismissals more launches.
package fr.nicolaspomepuy.discreetapprate;

public enum RetryPolicy {
    NONE, INCREMENTAL, EXPONENTIAL
}
