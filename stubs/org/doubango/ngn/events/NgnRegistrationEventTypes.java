// Stand-in for the Doubango engine enum NgnRegistrationEventTypes (no media, in-memory).
package org.doubango.ngn.events;

public enum NgnRegistrationEventTypes {
    REGISTRATION_OK, REGISTRATION_NOK, REGISTRATION_INPROGRESS, UNREGISTRATION_OK, UNREGISTRATION_NOK, UNREGISTRATION_INPROGRESS
}
