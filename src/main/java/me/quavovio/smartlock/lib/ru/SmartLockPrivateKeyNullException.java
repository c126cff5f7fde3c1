/*
 * Plain checked exception that adds no fields, messages or methods to Exception.
 */
package me.quavovio.smartlock.lib.ru;

public class SmartLockPrivateKeyNullException extends Exception
{
}
