/*
 * Stand-in for the hardware card's native library SDTknP11, which HardCardHandler loads. The card
 * itself is stood in for by HardCardManager (a software token in a file); this library only has
 * to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	return JNI_VERSION_1_6;
}
