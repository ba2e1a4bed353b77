/*
 * Callback contract that receives a throwable passed on for handling.
 */
package com.valsato.bosch.task.basetasks;

public interface IExceptionHandler {
	void handle(Throwable throwable); 
}
