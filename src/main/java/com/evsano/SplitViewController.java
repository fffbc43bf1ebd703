/*
 * ViewController subclass that keeps a right child controller, read and set through its accessors,
 * alongside a left controller field.
 */
package com.evsano;

public class SplitViewController extends ViewController {
	private ViewController m_rightController;
	private ViewController m_leftController;
	
	public ViewController getRightController() {
		return m_rightController;
	}

	public void setRightController(ViewController rightController) {
		this.m_rightController = rightController;
	}
	

	public SplitViewController(MandraActivity activity) {
		super(activity);
	}

}
