/*
 * Adds to the platform service lifecycle the calls a renderer takes from its host: surface
 * resizing, view distance and device rotation.
 */
package com.evvivo.architect;

import com.evvivo.tools.services.PlatformService;

interface RenderServiceInterface extends PlatformService {
	public void surfaceChangedNative(int width, int height);
	public void setCullingDistance(float d);
	public float getCullingDistance();
	public void invalidateSurface();
	public void setRenderListener(IRenderListener listener);
	public void orientationChanged(int rotation);
}
