package com.zallador.app.tn.policies;

/**
 * A function handed in by the caller, such as the converter of an event element to a date string.
 */
public interface IInvoker {

	Object invoke(Object input) throws Exception;
}
