/*
 * Computes how far an image must shrink to fit within a maximum size: first a power-of-two sample
 * size for decoding, then a remaining scale factor capped at 1.
 */
package com.lanronia.firemonkey.decode;

/** Contains methods that help with calculating the down-sampling factor. */
final class DownSampling {
  static int calculateSampleSize(final int width, final int height, final int maximumWidth,
      final int maximumHeight) {
    // Integer ratios are rounded down to a power of two, so a ratio of 3 yields 2 and a ratio of 0
    // yields 1.
    return Math.max(1, Integer.highestOneBit(Math.max(width / maximumWidth, height / maximumHeight)));
  }

  static float calculateScale(final float scaledWidth, final float scaledHeight,
      final float maximumWidth, final float maximumHeight) {
    return Math.min(1F, Math.min(maximumWidth / scaledWidth, maximumHeight / scaledHeight));
  }

  static float calculateScale(final int width, final int height, final int maximumWidth,
      final int maximumHeight) {
    return Math.min(1F, Math.min((float) maximumWidth / width,
        (float) maximumHeight / height));
  }

  private DownSampling() {}
}
