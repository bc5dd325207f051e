/*
 * Gives the clinic and branch ids that a call screen dials for.
 */
package ru.jalnezo.donmed.call;

public interface PhoneCallArgument {
    int getBranch();
    int getClinic();
}
