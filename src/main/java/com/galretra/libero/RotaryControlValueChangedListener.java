/*
 * Callback the rotary control uses to report a new value; LiberoActivity implements it.
 */
package com.galretra.libero;

public interface RotaryControlValueChangedListener
{
	public void valueChanged(int newValue);
}
