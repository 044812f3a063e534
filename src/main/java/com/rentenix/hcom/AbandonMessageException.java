/*
 * Checked exception that adds no message, fields or behavior.
 */
package com.rentenix.hcom;

public class AbandonMessageException extends Exception {

}
