/*
 * Decodes a Data Matrix barcode from a binarized image as a ZXing Reader. With the PURE_BARCODE
 * hint, decode samples the module grid straight from an axis-aligned, cropped image. Without it,
 * decode locates the symbol with the ZXing Detector. Either way the module bits go to one Decoder
 * held in a field and reused across calls. The text, raw bytes, corner points and any byte-segment
 * or error-correction metadata are then wrapped in a Result.
 */
package datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.detector.Detector;

import java.util.List;
import java.util.Map;

public final class DataMatrixReader implements Reader {
    /**
     * Shared zero-length array returned as the points of every pure-barcode result, which locates
     * no corners.
     */
    private static final ResultPoint[] EMPTY_RESULTS = new ResultPoint[0];
    private final Decoder decoder = new Decoder();

    // Samples one bit per module from an unrotated, tightly cropped barcode image
    private static BitMatrix sampleGrid(BitMatrix image) throws NotFoundException {
        // The first and last set pixels bound the symbol; a blank image has neither, so it is
        // rejected as not found.
        int[] topLeft = image.getTopLeftOnBit();
        int[] bottomRight = image.getBottomRightOnBit();
        if (topLeft == null || bottomRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        // A Data Matrix top edge is an alternating timing pattern, so the first black run there is
        // one module wide.
        int moduleSize = computeModuleSize(topLeft, image);
        int top = topLeft[1];
        int bottom = bottomRight[1];
        int left = topLeft[0];
        int spanX = bottomRight[0] - left;
        int spanY = bottom - top;
        // Divides the inclusive pixel span by module size, and integer division drops any partial
        // module; for example x from 10 to 49 with 4-pixel modules gives (39+1)/4 = 10 columns.
        int columns = (spanX + 1) / moduleSize;
        int rows = (spanY + 1) / moduleSize;
        if (columns <= 0 || rows <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        // Samples the centre of each module, away from blurred edges; with 4-pixel modules the
        // first sample lies 2 pixels right of and below the corner.
        int halfModule = moduleSize / 2;
        int startY = top + halfModule;
        int startX = left + halfModule;
        BitMatrix bits = new BitMatrix(columns, rows);
        for (int y = 0; y < rows; y++) {
            int sampleY = (y * moduleSize) + startY;
            for (int x = 0; x < columns; x++) {
                // BitMatrix.get takes the column first, then the row.
                if (image.get((x * moduleSize) + startX, sampleY)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }

    /**
     * Walks right from the top-left black pixel to the first white one; reaching the image edge
     * without any white means the width cannot be measured.
     */
    private static int computeModuleSize(int[] topLeft, BitMatrix image) throws NotFoundException {
        int width = image.getWidth();
        int x = topLeft[0];
        int y = topLeft[1];
        while (x < width && image.get(x, y)) {
            x++;
        }
        if (x == width) {
            throw NotFoundException.getNotFoundInstance();
        }
        int moduleSize = x - topLeft[0];
        if (moduleSize != 0) {
            return moduleSize;
        }
        throw NotFoundException.getNotFoundInstance();
    }

    @Override // com.google.zxing.Reader
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> map) throws NotFoundException, ChecksumException, FormatException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the presence of the PURE_BARCODE key counts, not its value, so even a false value
        // selects direct sampling, while a null map always goes to detection.
        if (map != null && map.containsKey(DecodeHintType.PURE_BARCODE)) {
            decoderResult = this.decoder.decode(sampleGrid(image.getBlackMatrix()));
            points = EMPTY_RESULTS;
        } else {
            // Detection copes with rotation and perspective and throws NotFoundException when no
            // symbol is found; decoding errors surface as ChecksumException or FormatException.
            DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect();
            DecoderResult detectedResult = this.decoder.decode(detectorResult.getBits());
            points = detectorResult.getPoints();
            decoderResult = detectedResult;
        }
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.DATA_MATRIX);
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        // Metadata is attached only when the decoder produced it, so callers must allow for absent
        // keys.
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override // com.google.zxing.Reader
    public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        // Same as passing no hints, which always takes the detector path.
        return decode(image, null);
    }

    @Override // com.google.zxing.Reader
    public void reset() {
    }
}
