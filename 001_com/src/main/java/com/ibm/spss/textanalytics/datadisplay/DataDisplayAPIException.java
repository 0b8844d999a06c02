package com.ibm.spss.textanalytics.datadisplay;

/**
 * A DataDisplay Exception to communicate internal errors from within the API to
 * the user
 */

public class DataDisplayAPIException extends Exception {

    private static final long serialVersionUID = -7394220673798223112L;

    /**
     * create a DataDisplay Exception
     */
    public DataDisplayAPIException() {
        super();
    }

    /**
     * create a DataDisplay Exception
     * 
     * @param message
     *        a message to go with the exception
     */
    public DataDisplayAPIException(String message) {
        super(message);
    }

    /**
     * create a DataDisplay Exception
     * 
     * @param th
     *        the exception to wrap
     */
    public DataDisplayAPIException(Throwable th) {
        super(th);
    }

    /**
     * create a DataDisplay Exception
     * 
     * @param message
     *        a message to go with the exception
     * @param cause
     *        the exception to wrap
     */
    public DataDisplayAPIException(String message, Throwable cause) {
        super(message, cause);
    }

}
