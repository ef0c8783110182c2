package jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps;

import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

/**
 * Checker to determine if a JPEG file is in baseline format or not.
 */
public class JpegBaselineChecker {
    /**
     * Check a JPEG file for being in baseline format by looking for SOF0 tag.
     * 
     * @param in InputStream to read from.
     * @return True if JPEG file is in baseline format, false otherwise.
     */
    public boolean isBaselineJpeg(InputStream in) {
        // The stream is read forward and is neither reset nor closed here; the caller owns it.
        boolean baselineJpeg = false;

        if (in == null) {
            return baselineJpeg;
        }

        // Markers and segment lengths are 2 bytes each.
        final int segmentHeaderSize = 2;

        // Use a small buffer for reading from stream.
        byte[] buffer = new byte[segmentHeaderSize];
        int sizeData = 0;

        try {
            // Read first segment.
            if (in.read(buffer) != segmentHeaderSize) {
                return baselineJpeg;
            }
            // Markers are big-endian: high byte times 256 plus low byte.
            int tag = NetUtils.unsignedValue(buffer[0]) * 256 + NetUtils.unsignedValue(buffer[1]);

            // If we have "prefix" then read next segment, else end.
            if (tag != 0xffd8) {
                // Anything not starting with the start-of-image marker is treated as not baseline.
                return baselineJpeg;
            }

            // "Do while" follows JPEG segment order.
            do {
                // Check if get next segment.
                if (in.read(buffer) != segmentHeaderSize) {
                    break;
                }

                // Check maker / tag / SOF0.
                tag = NetUtils.unsignedValue(buffer[0]) * 256 + NetUtils.unsignedValue(buffer[1]);

                // End.
                if ((tag == 0xffd9) || // EOI(end of image).
                        (tag == 0xffd8) || // SOI(start of image).
                        (tag == 0xffda)) { // SOS(start of scan).
                    // Reaching scan data or another image boundary before any frame header leaves
                    // the result false.
                    break;
                }
                // baseline JPEG.
                else if (tag == 0xFFC0) {
                    baselineJpeg = true;
                    break;
                }
                // Else if progressive JPEG, then stop.
                else if (tag == 0xFFC2) {
                    baselineJpeg = false;
                    break;
                }

                // Not recognised as marker.
                if ((tag < 0xFF00) || (tag > 0xFFFF)) {
                    // A value below 0xFF00 cannot be a marker, so parsing stops.
                    break;
                }

                // Read segment length and skip to next segment header.
                if (in.read(buffer) != segmentHeaderSize) {
                    break;
                }
                // The segment length counts its own two bytes. A length of 16 leaves 14 bytes to
                // skip; a short skip ends the loop.
                sizeData = NetUtils.unsignedValue(buffer[0]) * 256 + NetUtils.unsignedValue(buffer[1]);
                // Ignore exceptional cases and correct sizes less than header size.
                if (sizeData < segmentHeaderSize) {
                    break;
                }

            } while (sizeData - segmentHeaderSize == in.skip(sizeData - segmentHeaderSize));
        } catch (Exception e) {
            // Read errors are logged, and the result found so far is returned, which is false
            // unless SOF0 was already seen.
            Logger.error(e.toString());
        }

        return baselineJpeg;
    }
}
