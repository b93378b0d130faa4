/*
 * Stand-in for libarchitect, the native AR renderer of the com.evvivo.architect views.
 * The real renderer is outside this project and is not rebuilt here. This library only provides
 * every native method the Java side declares so that the views run: it renders nothing, keeps no
 * state, reports success for actions and returns empty values (0, false) for queries.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libarchitect.so stubs/native/architect.c
 */
#include <jni.h>

/* ArchitectView */
JNIEXPORT void JNICALL Java_com_evvivo_architect_ArchitectView_setDisplayMode3dInCore(JNIEnv *env, jobject self, jboolean enabled) {}

/* Gameplay */
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_onSurfaceCreated(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_onSurfaceChanged(JNIEnv *env, jobject self, jint width, jint height) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_onDrawFrame(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_onResume(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_onPause(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_onDestroy(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_SetTouch(JNIEnv *env, jobject self, jfloat x, jfloat y, jboolean touched) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_setDistanceBasedScalingParameters(JNIEnv *env, jobject self, jfloat scalingFactor, jfloat rangeStart, jfloat rangeEnd) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_orientationChanged(JNIEnv *env, jobject self, jint rotation) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_KeyPressed(JNIEnv *env, jobject self, jint keycode) {}
JNIEXPORT jfloat JNICALL Java_com_evvivo_architect_Gameplay_getCullingDistance(JNIEnv *env, jobject self) { return 0.0f; }
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_setCullingDistance(JNIEnv *env, jobject self, jfloat distance) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_setFarClippingPlane(JNIEnv *env, jobject self, jfloat distance) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_setFieldOfView(JNIEnv *env, jobject self, jfloat fieldOfView) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_setResourcePath(JNIEnv *env, jobject self, jstring resourcePath) {}

/* PVRShell */
JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_SetTouch(JNIEnv *env, jclass cls, jfloat x, jfloat y, jboolean tapped) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_KeyPressed(JNIEnv *env, jclass cls, jint key) {}
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_InitView(JNIEnv *env, jclass cls) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_RenderScene(JNIEnv *env, jclass cls) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_ReleaseView(JNIEnv *env, jclass cls) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_SurfaceChanged(JNIEnv *env, jclass cls, jint width, jint height) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_IsDefined(JNIEnv *env, jclass cls, jstring define) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_SetInt(JNIEnv *env, jclass cls, jint pref, jint value) { return JNI_TRUE; }
JNIEXPORT jint JNICALL Java_com_evvivo_architect_PVRShell_GetInt(JNIEnv *env, jclass cls, jint pref) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_GetBool(JNIEnv *env, jclass cls, jint pref) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_SetReadPath(JNIEnv *env, jclass cls, jstring path) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_SetWritePath(JNIEnv *env, jclass cls, jstring path) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_Init(JNIEnv *env, jclass cls) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_InitApplication(JNIEnv *env, jclass cls) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_QuitApplication(JNIEnv *env, jclass cls) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_SetString(JNIEnv *env, jclass cls, jint pref, jstring str) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_SetFieldOfView(JNIEnv *env, jclass cls, jfloat angle) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_SetCullingDistance(JNIEnv *env, jclass cls, jfloat d) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_SetFarClippingPlane(JNIEnv *env, jclass cls, jfloat d) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_SetDistanceBasedScalingParameters(JNIEnv *env, jclass cls, jfloat dbs, jfloat cutOffMin, jfloat cutOffMax) {}
JNIEXPORT jfloat JNICALL Java_com_evvivo_architect_PVRShell_GetCullingDistance(JNIEnv *env, jclass cls) { return 0.0f; }
JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_OrientationChanged(JNIEnv *env, jclass cls, jint orientation) {}

/* CameraPreviewAR */
JNIEXPORT void JNICALL Java_com_evvivo_architect_CameraPreviewAR_Update(JNIEnv *env, jclass cls, jbyteArray yuvs, jint length) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CameraPreviewAR_UpdatePreviewSize(JNIEnv *env, jclass cls, jint width, jint height) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CameraPreviewAR_SetCameraLandscape(JNIEnv *env, jclass cls, jboolean landscape) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CameraPreviewAR_SetCoreRendering(JNIEnv *env, jclass cls, jboolean enabled) {}

/* CameraPreviewService */
JNIEXPORT void JNICALL Java_com_evvivo_architect_CameraPreviewService_Update(JNIEnv *env, jclass cls, jbyteArray yuvs, jint length) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CameraPreviewService_UpdatePreviewSize(JNIEnv *env, jclass cls, jint width, jint height) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CameraPreviewService_SetCameraLandscape(JNIEnv *env, jclass cls, jboolean landscape) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CameraPreviewService_SetCoreRendering(JNIEnv *env, jclass cls, jboolean enabled) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CameraPreviewService_updateMatrixValues(JNIEnv *env, jclass cls, jint defaultRotation, jfloat contentScalingFactor) {}

/* SensorService */
JNIEXPORT void JNICALL Java_com_evvivo_architect_SensorService_setLocation(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude, jdouble altitude, jstring source, jfloat accuracy, jlong timestamp) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_SensorService_setLocationAltitudeUnknown(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude, jstring source, jfloat accuracy, jlong timestamp) {}

/* ServiceManager */
JNIEXPORT void JNICALL Java_com_evvivo_architect_ServiceManager_platformServiceStarted(JNIEnv *env, jclass cls, jstring serviceName) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_ServiceManager_platformServiceFailed(JNIEnv *env, jclass cls, jstring serviceName, jstring message) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_ServiceManager_orientationChanged(JNIEnv *env, jclass cls, jint rotation) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_ServiceManager_setOrientationMatrix(JNIEnv *env, jobject self, jfloatArray matrix) {}

/* ImageResourceInterface */
JNIEXPORT jlong JNICALL Java_com_evvivo_architect_ImageResourceInterface_createImageResource(JNIEnv *env, jobject self, jstring url, jboolean mustBeFullyLoadedTrigger, jboolean onDemand) { return 0; }
JNIEXPORT void JNICALL Java_com_evvivo_architect_ImageResourceInterface_setOnLoadedTriggerActive(JNIEnv *env, jobject self, jlong id, jboolean active) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_ImageResourceInterface_setOnErrorTriggerActive(JNIEnv *env, jobject self, jlong id, jboolean active) {}
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_ImageResourceInterface_isLoaded(JNIEnv *env, jobject self, jlong id) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_com_evvivo_architect_ImageResourceInterface_getWidth(JNIEnv *env, jobject self, jlong id) { return 0; }
JNIEXPORT jint JNICALL Java_com_evvivo_architect_ImageResourceInterface_getHeight(JNIEnv *env, jobject self, jlong id) { return 0; }
JNIEXPORT void JNICALL Java_com_evvivo_architect_ImageResourceInterface_errorLoadingImage(JNIEnv *env, jobject self, jlong id, jstring message) {}
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_ImageResourceInterface_finishedLoadingImage(JNIEnv *env, jobject self, jlong id, jobject bitmap, jboolean cached, jboolean onDemand, jint width, jint height) { return JNI_FALSE; }

/* TrackerInterface */
JNIEXPORT void JNICALL Java_com_evvivo_architect_TrackerInterface_finishedLoading(JNIEnv *env, jobject self, jlong id, jstring arg) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_TrackerInterface_errorLoading(JNIEnv *env, jobject self, jlong id, jstring error) {}
