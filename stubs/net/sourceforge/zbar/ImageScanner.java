/*
 * Stand-in for ZBar's net.sourceforge.zbar.ImageScanner. The served ZBar needs its Android native
 * library, so decoding is handed on to ZXing (com.google.zxing:core): the frame's leading
 * width*height luminance bytes (Y800, or the Y plane of an NV21 preview frame) are read as a
 * grayscale picture and searched for one or more barcodes.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    /**
     * Settings by symbology (0 = all) then by config key. ZXing has no scan density, so the values
     * are only kept.
     */
    private final Map<Integer, Map<Integer, Integer>> mConfig = new HashMap<Integer, Map<Integer, Integer>>();
    private final MultiFormatReader mReader = new MultiFormatReader();
    private SymbolSet mResults = new SymbolSet(new ArrayList<Symbol>());

    public ImageScanner() {
        // With no format hint, ZXing also looks for Data Matrix and Aztec codes, which ZBar does
        // not read.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);
    }

    public void setConfig(int symbology, int config, int value) {
        Map<Integer, Integer> symbologyConfig = mConfig.get(symbology);
        if (symbologyConfig == null) {
            symbologyConfig = new HashMap<Integer, Integer>();
            mConfig.put(symbology, symbologyConfig);
        }
        symbologyConfig.put(config, value);
    }

    /**
     * Scans the image and returns the number of codes found; the codes are read with getResults.
     */
    public int scanImage(Image image) {
        List<Symbol> symbols = new ArrayList<Symbol>();
        byte[] data = image.getData();
        int width = image.getWidth();
        int height = image.getHeight();

        // A null or short frame gives 0 here, and the image format is never checked, whereas ZBar
        // returns -1 for an image not in Y800 or GREY.
        if (data != null && data.length >= width * height) {
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                Result[] results = new GenericMultipleBarcodeReader(mReader).decodeMultiple(bitmap);
                for (Result result : results) {
                    symbols.add(new Symbol(result.getText()));
                }
            } catch (NotFoundException e) {
                // no code in this frame
            } finally {
                mReader.reset();
            }
        }

        mResults = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return mResults;
    }
}
