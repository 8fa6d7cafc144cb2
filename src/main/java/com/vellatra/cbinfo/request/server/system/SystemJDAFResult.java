package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;

/**
 * Class used to represent the result of a JDAF function. 
 * Either a valid result collection or an error message is returned.
 * The truth value of isError() determines whether an error or valid result has been returned.
 */

public class SystemJDAFResult extends PComposite {
	private static final long serialVersionUID = 1L;

	/**
	 * This constructor is private, so an error result can only be built through newJDAFError.
	 */
	private SystemJDAFResult() { }

    /**
     * Create a new JDAFResult.
     * @require result != null
     * @ensure  !Error
     */
    public SystemJDAFResult(PCollection result) {
        assert result != null;
        add(result);
    }

    /**
     * Create an error JDAFResult
     * @require error != null
     * @ensure    Error
     * @ensure    error.equals (getErrorMessage())
     */
    public static SystemJDAFResult newJDAFError(String error) {
        assert error != null;
        SystemJDAFResult res = new SystemJDAFResult();
        // A null in slot 0 marks the error. isError depends on exactly this, and slot 1 carries
        // the message.
        res.add(null);
        res.add(new Column (error));
        return res;
    }

    /**
     * Checks if an error has occurred.
     */
    public boolean isError() {
        // The public constructor asserts a non-null result, so a null first element identifies an
        // error result.
        return get(0) == null;
    }

    /**
     * Returns the result, if no error occurred.
     * @require !isError()
     */
    public PCollection getResult() {
        assert get(0) != null;
        return get(0);
    }

    /**
     * Returns the error message, if an error occured.
     * @require Error
     */
    public String getErrorMessage() {
        assert isError();
        // Slot 1 exists only on results built by newJDAFError.
        return get(1).toString();
    }
}
