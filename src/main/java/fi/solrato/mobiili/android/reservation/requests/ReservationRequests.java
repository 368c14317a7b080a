/*
 * Declares an empty final class with no members or behaviour.
 */
package fi.solrato.mobiili.android.reservation.requests;

public final class ReservationRequests {
}
