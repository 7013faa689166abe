/*
 * Lifecycle hooks the frame calls on each wizard page while switching.
 */
package com.dalrevel.pinsafe.installer;

public interface Navigable {
	public void activate();
	public void deactivate();
	public boolean isFinalStage();
	public void prepare();
}
