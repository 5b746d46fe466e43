package com.google.zxing.qrcode.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;

public final class FinderProbe {

  private FinderProbe() {}

  /** Average finder-pattern module size in pixels. Returns -1 when no QR
   *  finder triple can be located. */
  public static float moduleSize(BitMatrix matrix) {
    try {
      FinderPatternInfo info = new FinderPatternFinder(matrix).find(null);
      // Mean of the three finder estimates. For example, 4, 5 and 6 px give 5 px.
      float sum = info.getTopLeft().getEstimatedModuleSize()
          + info.getTopRight().getEstimatedModuleSize()
          + info.getBottomLeft().getEstimatedModuleSize();
      return sum / 3f;
    } catch (NotFoundException nf) {
      // The -1 result is never positive, so callers can test `est > 0`.
      return -1f;
    } catch (Throwable t) {
      // Any other failure also yields no estimate.
      return -1f;
    }
  }
}
