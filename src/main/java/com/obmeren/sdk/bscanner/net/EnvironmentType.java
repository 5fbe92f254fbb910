/*
 * Maps each environment to a lowercase string, and Config compares the stored preference with
 * toString() while ignoring case.
 */
package com.obmeren.sdk.bscanner.net;

public enum EnvironmentType {
    EnvironmentType_QA("qa"),EnvironmentType_Production("production");
    private String value;

    EnvironmentType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
