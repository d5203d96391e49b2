package daltadex.android.heatvision;

/** DrawOnTop creates one and calls nothing on it. */
class Sobel {
}
