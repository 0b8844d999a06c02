/*
 * Checked exception for the interactive scoring API, whose constructors pass message and cause
 * straight to Exception.
 */
package com.ibm.spss.textanalytics.scoring.api;

public class InteractiveScoringAPIException extends Exception{

    public InteractiveScoringAPIException(){
        super();
    }

    public InteractiveScoringAPIException(String message){
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString(), or null when the cause is
     * null.
     */
    public InteractiveScoringAPIException(Throwable e){
        super(e);
    }

    public InteractiveScoringAPIException(String message, Throwable e){
        super(message, e);
    }
}
