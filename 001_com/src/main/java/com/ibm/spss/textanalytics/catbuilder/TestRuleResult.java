/*
 * Carries the outcome of testing a rule: an error code, an error offset and a message, which
 * default to zero, zero and an empty string. It converts to and from a JSONObject whose keys are
 * errorCode, errorOffset and errorMessage, and toJSON serializes that same object to a string.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;

import java.io.IOException;

/**
 * Result of a rule test
 */
public class TestRuleResult implements JSONable {

    int errorCode = 0;
    int errorOffset = 0;
    String errorMessage = "";

    public TestRuleResult() {
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorOffset() {
        return errorOffset;
    }

    public void setErrorOffset(int errorOffset) {
        this.errorOffset = errorOffset;
    }

    @Override
    public JSONable fromJSON(Object json) {
        // Both numeric keys must hold Long values. A missing key fails with a NullPointerException
        // at intValue, and another number type fails with a ClassCastException.
        JSONObject jsonObject = (JSONObject) json;
        // intValue keeps only the low 32 bits, so 4294967297 becomes 1.
        errorCode = ((Long) jsonObject.get("errorCode")).intValue();
        errorOffset = ((Long) jsonObject.get("errorOffset")).intValue();
        errorMessage = (String) jsonObject.get("errorMessage");
        return this;
    }

    @Override
    public String toJSON() {
        JSONObject json = (JSONObject) toJSONObject();
        try {
            return json.serialize(false);
        } catch (IOException e) {
            e.printStackTrace();
            // If serialization fails, the stack trace is printed and null is returned in place of
            // a string.
            return null;
        }
    }

    @Override
    public Object toJSONObject() {
        JSONObject props = new JSONObject();
        props.put("errorCode", errorCode);
        props.put("errorOffset", errorOffset);
        props.put("errorMessage", errorMessage);
        return props;
    }
}
