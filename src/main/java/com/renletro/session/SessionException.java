/*
 * Checked exception type with no members of its own.
 */
package com.renletro.session;

public class SessionException extends Exception
{
}
