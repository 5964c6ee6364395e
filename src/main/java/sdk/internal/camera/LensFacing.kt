/*
 * Which side of the device a camera lens faces: front or back.
 */
package sdk.internal.camera

enum class LensFacing {
    FRONT,
    BACK
}
