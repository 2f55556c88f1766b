/*
 * Declares an empty class with no fields or methods.
 */
package com.alvator.ers2.servlet.demo;

public class RedirectLauncher
{
}
