/*
 * Renderer callbacks for surface lifecycle events and each drawn frame.
 */
package com.evvivo.architect;

interface IRenderListener{
	public void onSurfaceCreated();
	public void onSurfaceChanged();
	public void surfaceDestroyed();
	public void onDrawFrame();
}
