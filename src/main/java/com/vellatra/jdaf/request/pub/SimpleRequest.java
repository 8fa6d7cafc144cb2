package com.vellatra.jdaf.request.pub;

import com.vellatra.jdaf.pcollection.PCollection;

/**
 * A request for one operation of one handler: the handler name, the operation name, the input
 * and, once executed, the output.
 */
public class SimpleRequest extends Request {

    private static final long serialVersionUID = 1L;

    protected String handlerName;
    protected String operationName;
    protected PCollection input = null;
    protected PCollection output = null;
    protected boolean suppressOutput = false;
    protected String overrideOutputName = null;
    protected String inputTransformationSpecification = null;
    protected String outputTransformationSpecification = null;

    /**
     * @param handlerName The name the handler is registered under (or the class name of the
     *            handler).
     * @param operationName The operation of the handler.
     */
    public SimpleRequest(String handlerName, String operationName) {
        this.handlerName = handlerName;
        this.operationName = operationName;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public PCollection getInput() {
        return input;
    }

    public void setInput(PCollection input) {
        this.input = input;
    }

    @Override
    public PCollection getOutput() {
        return output;
    }

    public void setOutput(PCollection output) {
        this.output = output;
    }

    /**
     * If true, the output of the handler is not returned with the request (it is still passed on
     * to the next request of a CompositeRequest).
     */
    public boolean isSuppressOutput() {
        return suppressOutput;
    }

    public void setSuppressOutput(boolean suppressOutput) {
        this.suppressOutput = suppressOutput;
    }

    /**
     * The name given to the output after execution, or null to keep the handler's name.
     */
    public String getOverrideOutputName() {
        return overrideOutputName;
    }

    public void setOverrideOutputName(String overrideOutputName) {
        this.overrideOutputName = overrideOutputName;
    }

    /**
     * Specification of the transformation applied to the result passed on to this request
     * before the handler runs, or null.
     */
    public String getInputTransformationSpecification() {
        return inputTransformationSpecification;
    }

    public void setInputTransformationSpecification(String specification) {
        this.inputTransformationSpecification = specification;
    }

    /**
     * Specification of the transformation applied to the output of the handler, or null.
     */
    public String getOutputTransformationSpecification() {
        return outputTransformationSpecification;
    }

    public void setOutputTransformationSpecification(String specification) {
        this.outputTransformationSpecification = specification;
    }

    /**
     * Returns a copy of the request with a copy of the input. The output is not copied.
     */
    public SimpleRequest copy() {
        SimpleRequest req = new SimpleRequest(handlerName, operationName);
        req.setName(name);
        req.setInput(input == null ? null : input.copy());
        req.setSuppressOutput(suppressOutput);
        req.setOverrideOutputName(overrideOutputName);
        req.setInputTransformationSpecification(inputTransformationSpecification);
        req.setOutputTransformationSpecification(outputTransformationSpecification);
        return req;
    }

    @Override
    public String toString() {
        return handlerName + "." + operationName;
    }
}
