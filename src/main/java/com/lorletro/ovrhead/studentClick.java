package com.lorletro.ovrhead;

/**
 * Passes clicks on a student card back to the student list so action can be taken.
 */

public interface studentClick {

    void studentClicked(Integer studentID, String studentName);
}
